// Injected into ChatGPT tabs before telnoro-provider-agent.js: sends a message object to the app
// through the telnoroAndroidHost listener, as JSON text.
(function () {
  window[Symbol.for('telnoro.android.fileBridge')] = function (message) {
    telnoroAndroidHost.postMessage(JSON.stringify(message));
  };
})();
