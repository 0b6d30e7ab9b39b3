// Injected into ChatGPT tabs: moves the page on 'telnoro:navigate', reports the page's path and
// asks for the account's private list, hides links to chats and projects that the list does not
// hold, and deletes library files with the page's own session when the app asks.
(function () {
  const send = window[Symbol.for('telnoro.android.fileBridge')];
  let chats = new Set();
  let projects = new Set();
  let lastPath = null;

  window[Symbol.for('telnoro.android.providerAgent')] = true;
  window[Symbol.for('telnoro.android.routeBridge')] = true;

  function isHidden(href) {
    const url = new URL(href, location.href);
    if (url.origin !== location.origin) return false;
    const chat = url.pathname.match(/\/c\/([^/]+)/);
    if (chat) return !chats.has(chat[1]);
    const project = url.pathname.match(/^\/g\/(g-p-[^-/]+)/i);
    return Boolean(project) && !projects.has(project[1]);
  }

  function applyPrivacy() {
    for (const link of document.querySelectorAll('a[href]')) {
      link.style.display = isHidden(link.href) ? 'none' : '';
    }
  }

  function reportPath() {
    const path = location.pathname + location.hash;
    if (path !== lastPath) {
      lastPath = path;
      send({ type: 'route', path: path });
    }
  }

  window.addEventListener('telnoro:navigate', function (event) {
    const path = String(event.detail || '/');
    if (path !== location.pathname + location.hash) location.assign(path);
  });

  // The detail is JSON text of the privacy reply; its state lists what the account holds.
  window.addEventListener('telnoro:android-privacy-result', function (event) {
    const state = JSON.parse(event.detail).state || {};
    chats = new Set((state.conversations || []).map(function (entry) { return entry.id; }));
    projects = new Set((state.projects || []).map(function (entry) { return entry.id; }));
    applyPrivacy();
  });

  window.addEventListener('telnoro:android-library-delete', async function (event) {
    const detail = JSON.parse(event.detail);
    let status = 0;
    try {
      const session = await (await fetch('/api/auth/session', { credentials: 'include' })).json();
      const response = await fetch('/backend-api/files/' + encodeURIComponent(detail.libraryFileId), {
        method: 'DELETE',
        credentials: 'include',
        headers: { Authorization: 'Bearer ' + session.accessToken }
      });
      status = response.status;
    } catch (error) {
      status = 0;
    }
    send({ type: 'library-delete-result', requestId: detail.requestId, deleted: status >= 200 && status < 300, status: status });
  });

  setInterval(function () {
    reportPath();
    applyPrivacy();
  }, 500);
  reportPath();
  send({ type: 'privacy', command: { command: 'ready', requestId: crypto.randomUUID() } });
})();
