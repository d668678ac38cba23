// Stand-in for the proxy server: it converts nothing, but writes an empty placeholder for the target.
// Run: java stubs/ProxyServer.java [port] [slots]
import com.sun.net.httpserver.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.*;

public class ProxyServer {
  public static void main(String[] args) throws Exception {
    int port = args.length>0? Integer.parseInt(args[0]): 18680;
    Semaphore slots = new Semaphore(args.length>1? Integer.parseInt(args[1]): 1);
    HttpServer server;
    if(System.getProperty("javax.net.ssl.keyStore")!=null){
      HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(javax.net.ssl.SSLContext.getDefault()));
      server = https;
    }else{
      server = HttpServer.create(new InetSocketAddress(port), 0);
    }
    server.createContext("/", ex -> {
      if(!"/convert2swf".equals(ex.getRequestURI().getPath())){
        ex.sendResponseHeaders(404, -1);
      }else if(!slots.tryAcquire()){
        ex.sendResponseHeaders(503, -1);
      }else{
        try{
          Map<String, String> q = new HashMap<>();
          String query = ex.getRequestURI().getRawQuery();
          for(String pv: (query==null? "": query).split("&")){
            int i = pv.indexOf('=');
            if(i>0) q.put(URLDecoder.decode(pv.substring(0, i), "UTF-8"), URLDecoder.decode(pv.substring(i+1), "UTF-8"));
          }
          String msg;
          File source = new File(q.getOrDefault("source", ""));
          if(!source.isFile()){
            msg = "source is not a file: " + q.getOrDefault("source", "");
          }else{
            String target = q.getOrDefault("target", "");
            File t = target.isEmpty()? source.getAbsoluteFile().getParentFile(): new File(target);
            if(t.isDirectory()) t = new File(t, source.getName().replaceFirst("(\\.[^.]*)?$", ".swf"));
            new java.io.FileOutputStream(t).close();
            msg = "placeholder written (nothing converted): " + t.getAbsolutePath();
          }
          byte[] body = (msg + "\n").getBytes("UTF-8");
          ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
          ex.sendResponseHeaders(200, body.length);
          ex.getResponseBody().write(body);
        }finally{
          slots.release();
        }
      }
      ex.close();
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("stand-in proxy server on port " + port);
  }
}
