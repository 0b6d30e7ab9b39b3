/*
 * Parses proxy entries from a JSON array, keeps the usable ones and times each with a plain HTTP
 * request. It then routes WebView traffic through the chosen proxy using the AndroidX proxy
 * override. selectProxy fills the shared proxies list and reselectProxy reuses it, so selectProxy
 * must run first. Both block the caller while probes run concurrently and while activate waits for
 * override callbacks delivered through the injected executor. activeProxy records whose
 * credentials handleAuthChallenge may give to a WebView HTTP auth prompt.
 */
package com.telnoro.application;

import android.net.Uri;
import android.webkit.HttpAuthHandler;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProxyManager implements AuthDelegateHolder {
    /**
     * Replaced as a whole with an unmodifiable list rather than mutated, so a reader that copies
     * the reference sees a consistent list. Volatile makes the new list visible across threads.
     */
    private volatile List<ProxyServer> proxies = Collections.emptyList();
    /**
     * Volatile because auth challenges read it on a different thread from the one running activate
     * or resetProxy.
     */
    private volatile ProxyServer activeProxy;
    private final Executor executor;

    ProxyManager(Executor executor){this.executor = executor;}

    static final class ProxyServer {
        /**
         * pingPort is separate from port: probes go to pingPort, while WebView traffic uses port.
         */
        final int id; final String title; final String scheme; final String host; final int port; final int pingPort; final String username; final String password;
        ProxyServer(int id,String title,String scheme,String host,int port,int pingPort,String username,String password){
            this.id=id;this.title=title;this.scheme=scheme;this.host=host;this.port=port;this.pingPort=pingPort;this.username=username;this.password=password;
        }
    }

    static final class PingResult {
        /**
         * pingMillis is null when the probe failed, timed out or returned a non-2xx status.
         */
        final ProxyServer server; final Integer pingMillis;
        PingResult(ProxyServer s,Integer p){server=s;pingMillis=p;}
    }

    static final class ProxySelection {
        /**
         * pinned is true only when the requested id was found and answered the probe. results
         * holds every probe outcome, including failures, in list order.
         */
        final ProxyServer server; final Integer pingMillis; final boolean pinned; final List<PingResult> results;
        ProxySelection(ProxyServer s,Integer p,boolean pin,List<PingResult> r){server=s;pingMillis=p;pinned=pin;results=r;}
    }

    static boolean isProxyOverrideSupported(){return WebViewFeature.isFeatureSupported("PROXY_OVERRIDE");}

    public boolean handleAuthChallenge(String host, HttpAuthHandler handler){
        // Host comparison uses the same normalization as parsing, so "Proxy.Example.com." matches
        // a stored "proxy.example.com".
        ProxyServer p=activeProxy; String safeHost=normalizeHost(host);
        // Credentials go only to the host of the currently active proxy, and only when it has a
        // username. Every other challenge is cancelled and reported as unhandled.
        if(p==null||!safeHost.equals(p.host)||p.username.isEmpty()){handler.cancel();return false;}
        handler.proceed(p.username,p.password); return true;
    }

    /**
     * activeProxy is cleared before the support check, so auth challenges stop getting credentials
     * even where no override can be removed.
     */
    void resetProxy(){activeProxy=null;if(!isProxyOverrideSupported())return;awaitDispatch(done->runWithoutProxy(done));}

    ProxySelection selectProxy(JSONArray list, AgentType agent, int id){
        ensureSupported();
        ArrayList<ProxyServer> parsed=new ArrayList<>();
        // At most 8 valid entries are kept. Entries that fail parsing do not count toward that
        // limit, so later entries can fill the slots.
        for(int i=0;i<list.length()&&parsed.size()<8;i++){ProxyServer s=parseProxy(list.optJSONObject(i),agent);if(s!=null)parsed.add(s);}
        if(parsed.isEmpty()) throw new IllegalArgumentException("پروکسی سازگار برای این سرویس پیدا نشد.");
        proxies=Collections.unmodifiableList(parsed);
        List<PingResult> results=pingAll(parsed);
        // A pinned id is honored only if that server answered. Otherwise the fastest responder
        // wins. If nothing answered, the first parsed entry is activated anyway with a null ping.
        PingResult pinned=id>0?findProxyById(results,id):null;
        PingResult selected=pinned!=null?pinned:pickFastest(results);
        if(selected==null) selected=new PingResult(parsed.get(0),null);
        activate(selected.server);
        return new ProxySelection(selected.server,selected.pingMillis,pinned!=null,results);
    }

    void clearProxies(){proxies=Collections.emptyList();resetProxy();}

    /**
     * Unlike selectProxy, this throws instead of falling back when nothing usable answers, and it
     * leaves the current override in place in that case.
     */
    ProxySelection reselectProxy(int id){
        ensureSupported();
        List<ProxyServer> list=proxies;
        if(list.isEmpty()) throw new IllegalStateException("ابتدا یک سرویس را باز کنید.");
        List<PingResult> results=pingAll(list);
        // With id 0 or below the fastest responder is chosen. With a positive id only that server
        // is accepted, and pinned in the result mirrors id > 0.
        PingResult selected=id>0?findProxyById(results,id):pickFastest(results);
        if(selected==null) throw new IllegalStateException(id>0?"پروکسی انتخاب‌شده پاسخ نمی‌دهد.":"هیچ پروکسی سالمی پاسخ نداد.");
        activate(selected.server);
        return new ProxySelection(selected.server,selected.pingMillis,id>0,results);
    }

    private interface RunnableDispatcher{void dispatch(Runnable done);}

    /**
     * The old override is cleared before the new one is applied. activeProxy is set only after the
     * override is confirmed. Bypass rules keep the API host and loopback off the proxy.
     */
    private void activate(ProxyServer server){
        // If the later override step times out, activeProxy stays null because resetProxy has
        // already cleared it.
        resetProxy();
        ProxyConfig config=new ProxyConfig.Builder().addProxyRule(server.scheme+"://"+server.host+":"+server.port).addBypassRule(ApiEndpoint.getHost()).addBypassRule("localhost").addBypassRule("127.0.0.1").build();
        awaitDispatch(done->runOnProxy(config,done));
        activeProxy=server;
    }

    private void awaitDispatch(RunnableDispatcher dispatcher){
        // Blocks until the override callback counts the latch down or 10 seconds pass, whichever
        // comes first. An interrupt is rethrown unchanged without wrapping.
        try{CountDownLatch latch=new CountDownLatch(1);dispatcher.dispatch(latch::countDown);if(!latch.await(10,TimeUnit.SECONDS))throw new IllegalStateException("اعمال تنظیمات پروکسی در زمان مقرر کامل نشد.");}
        catch(InterruptedException e){throw sneakyThrow(e);}
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{throw (T)thrown;}

    private void runOnProxy(ProxyConfig config,Runnable done){ProxyController.getInstance().setProxyOverride(config,executor,done);}
    private void runWithoutProxy(Runnable done){ProxyController.getInstance().clearProxyOverride(executor,done);}

    /**
     * Skips a matching id whose probe failed, so callers treat an unreachable pinned server the
     * same as a missing one.
     */
    private static PingResult findProxyById(List<PingResult> results,int id){
        for(PingResult result:results)if(result.server.id==id&&result.pingMillis!=null)return result;
        return null;
    }

    /**
     * The strict less-than keeps the earlier entry on a tie, so list order breaks ties.
     */
    private static PingResult pickFastest(List<PingResult> results){
        PingResult best=null;
        for(PingResult result:results){
            if(result.pingMillis==null)continue;
            if(best==null||result.pingMillis<best.pingMillis)best=result;
        }
        return best;
    }

    private static ProxyServer parseProxy(JSONObject item, AgentType agent){
        if(item==null) return null;
        String raw=item.optString("PROXY_SERVER","").trim(); if(raw.isEmpty()) return null;
        String normalized=raw.contains("://")?raw:"http://"+raw;
        Uri u=Uri.parse(normalized); String scheme=u.getScheme();
        if(!("http".equalsIgnoreCase(scheme)||"https".equalsIgnoreCase(scheme))) return null;
        if(u.getUserInfo()!=null||u.getQuery()!=null||u.getFragment()!=null||u.getPath()!=null&&!u.getPath().isEmpty()&&!"/".equals(u.getPath())) return null;
        // PROXY_HOST and PROXY_PORT, when present, override the values parsed from PROXY_SERVER.
        String host=normalizeHost(item.optString("PROXY_HOST",u.getHost()));
        int defaultPort="https".equalsIgnoreCase(scheme)?443:80;
        int port=item.optInt("PROXY_PORT",u.getPort()>0?u.getPort():defaultPort);
        if(!isPublicHost(host)||port<1||port>65535) return null;
        int ping=item.optInt("PING_PORT",port+1);
        if(ping<1||ping>65535||!matchesTargetDomains(item.opt("TARGET_DOMAINS"),agent)) return null;
        // A JSON null TITLE becomes a Java null. Username and password are cut to 512 and 1024
        // characters.
        return new ProxyServer(item.optInt("PROXY_ID",0),item.isNull("TITLE")?null:item.optString("TITLE",null),scheme.toLowerCase(Locale.US),host,port,ping,truncate(item.optString("PROXY_USERNAME",""),512),truncate(item.optString("PROXY_PASSWORD",""),1024));
    }

    /**
     * Expects a normalized lowercase host. Any character outside a-z, 0-9, dot and hyphen rejects
     * it, which also rules out IPv6 literals.
     */
    private static boolean isPublicHost(String h){
        if(h.isEmpty()||h.equals("localhost")||h.endsWith(".local"))return false;
        if(!h.matches("^[a-z0-9.-]+$"))return false;
        // Names that are not dotted quads pass without further checks. Dotted quads are checked
        // against private and special ranges below.
        if(!h.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$"))return true;
        String[] p=h.split("\\."); if(p.length!=4)return false; int[]n=new int[4];
        for(int i=0;i<4;i++){try{n[i]=Integer.parseInt(p[i]);}catch(NumberFormatException e){return false;}if(n[i]<0||n[i]>255)return false;}
        if(n[0]==0||n[0]==10||n[0]==127||n[0]>=224)return false;
        if(n[0]==100&&n[1]>=64&&n[1]<=127)return false;
        if(n[0]==169&&n[1]==254||n[0]==172&&n[1]>=16&&n[1]<=31||n[0]==192&&n[1]==168)return false;
        return true;
    }

    /**
     * An absent or empty TARGET_DOMAINS matches every agent. A string value is read as a JSON
     * array and otherwise split on commas.
     */
    private static boolean matchesTargetDomains(Object raw, AgentType agent){
        ArrayList<String> targets=new ArrayList<>();
        // A leading "*." is stripped, so "*.example.com" becomes "example.com".
        if(raw instanceof JSONArray){JSONArray arr=(JSONArray)raw;for(int i=0;i<arr.length();i++){String x=normalizeHost(arr.optString(i,"").replaceFirst("^\\*\\.",""));if(!x.isEmpty())targets.add(x);}}
        else if(raw instanceof String){String s=((String)raw).trim(); if(!s.isEmpty())try{JSONArray arr=new JSONArray(s);for(int i=0;i<arr.length();i++)targets.add(normalizeHost(arr.optString(i,"").replaceFirst("^\\*\\.","")));}catch(Exception ignored){for(String part:s.split(","))targets.add(normalizeHost(part.replaceFirst("^\\*\\.","")));}}        if(targets.isEmpty())return true;
        for(String domain:agent.domains)for(String t:targets)if(hostMatches(domain,t)||hostMatches(t,domain))return true;
        return false;
    }

    /**
     * The dot in the suffix check stops "badexample.com" from matching "example.com".
     */
    private static boolean hostMatches(String host,String domain){host=normalizeHost(host);domain=normalizeHost(domain);return host.equals(domain)||host.endsWith("."+domain);}

    /**
     * Null becomes an empty string. For example, " .Example.COM. " becomes "example.com".
     */
    private static String normalizeHost(String s){
        if(s==null)return"";
        s=s.trim().toLowerCase(Locale.US);
        while(s.startsWith("."))s=s.substring(1);
        while(s.endsWith("."))s=s.substring(0,s.length()-1);
        return s;
    }

    private static String truncate(String value,int max){return value.substring(0,Math.min(value.length(),max));}
    private static List<PingResult> pingAll(List<ProxyServer> servers){
        // One thread per server, capped at 8. The pool is force-stopped afterwards so no probe
        // outlives the call.
        ExecutorService pool=Executors.newFixedThreadPool(Math.max(1,Math.min(servers.size(),8)));
        try{
            List<Future<Integer>> futures=new ArrayList<>();
            for(ProxyServer s:servers)futures.add(pool.submit(()->pingProxy(s)));
            ArrayList<PingResult> results=new ArrayList<>();
            for(int i=0;i<servers.size();i++){
                // Futures are awaited in order with 4.5 seconds each, but all probes run
                // concurrently, so later ones have already been running while earlier ones were
                // awaited. Any failure or timeout becomes a null ping.
                Integer p=null;try{p=futures.get(i).get(4500,TimeUnit.MILLISECONDS);}catch(Exception ignored){}
                results.add(new PingResult(servers.get(i),p));
            }
            return results;
        }finally{pool.shutdownNow();}
    }

    private static Integer pingProxy(ProxyServer s){
        long start=System.nanoTime();
        try(Socket socket=new Socket()){
            // Connect and each read are each limited to 3.5 seconds, which keeps a normal probe
            // within the 4.5-second wait in pingAll.
            socket.connect(new InetSocketAddress(s.host,s.pingPort),3_500);socket.setSoTimeout(3_500);
            OutputStream out=socket.getOutputStream();
            String req="GET /ping HTTP/1.1\r\nHost: "+s.host+":"+s.pingPort+"\r\nConnection: close\r\nCache-Control: no-store\r\n\r\n";
            out.write(req.getBytes(StandardCharsets.US_ASCII));out.flush();
            BufferedReader reader=new BufferedReader(new InputStreamReader(socket.getInputStream(),StandardCharsets.US_ASCII));
            // Only the status line is read, and any HTTP/1.0 or 1.1 2xx status counts as healthy.
            String status=reader.readLine();if(status==null||!status.matches("^HTTP/1\\.[01] 2\\d\\d.*"))return null;
            // Elapsed time covers the connect and the first response line, rounded to milliseconds
            // with a floor of 1. So 12.4 ms becomes 12 and 0.3 ms becomes 1.
            return(int)Math.max(1,Math.round((System.nanoTime()-start)/1_000_000.0));
        }catch(Exception e){return null;}
    }
    private static void ensureSupported(){if(!isProxyOverrideSupported())throw new UnsupportedOperationException("نسخهٔ Android System WebView از پروکسی امن برنامه پشتیبانی نمی‌کند.");}
}
