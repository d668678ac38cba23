/*
 * Command-line client that turns key=value arguments into an HTTP GET query for a conversion
 * proxy, then returns the response body and prints it. main hands the arguments to sendRequest,
 * which splits each with getParamValue, takes proxyserver and scriptname for itself, URL-encodes
 * the rest, builds the URL and reads it through getHttpInputStream. proxyServer and isBusy are
 * static, so their values carry over to later calls in the same JVM.
 */
package com.cylebex;

import java.io.InputStream;

public class Convert2SWFClient {
  private static final String SCRIPT_CONVERT2SWF = "convert2swf";
  /**
   * Replaced by a proxyserver argument, and the new value is also what printUsage shows
   * afterwards.
   */
  private static String proxyServer = "http://localhost:18680";  
  /**
   * Set when the server answers 503, so sendRequest can tell a busy server from an empty reply.
   */
  private static boolean isBusy = false;
  
  /**
   * Returns null only for a 503 status; any other I/O failure is rethrown to the caller.
   */
  private static InputStream getHttpInputStream(String url) throws Exception {
    boolean isHttps = url.startsWith("https://");
    
    java.net.URL murl = new java.net.URL(url);
    java.net.HttpURLConnection con
      = (java.net.HttpURLConnection)murl.openConnection();
    con.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; Convert2SWF Client)");
    if(!isHttps){
      try{
        return con.getInputStream();
      }catch(java.io.IOException ioex){
        // After getInputStream fails, getResponseCode still reports the HTTP status that caused
        // it.
        if(con.getResponseCode()==503){
          isBusy = true;
          return null;
        }else throw ioex;
      }
    }
    
    javax.net.ssl.HttpsURLConnection httpsCon
      = (javax.net.ssl.HttpsURLConnection)murl.openConnection();
    try{
      return httpsCon.getInputStream();
    }catch(java.io.IOException ioex){
      if(httpsCon.getResponseCode()==503){
        isBusy = true;
        return null;
      }else throw ioex;        
    }
  }

  public static String getSafeString(String s){
    return s==null? "": s;
  }
  
  /**
   * Splits at the first delimiter only, so "Source=a=b.doc" gives ["source", "a=b.doc"]. Null or
   * empty input gives ["", ""], and "verbose" gives ["verbose", "1"] without lowercasing.
   */
  public static String[] getParamValue(String s, String delimiter){
    String[] pv ={"", ""};
    if((s==null) || (s.length()==0)
        || ((delimiter==null) || (delimiter.length()==0))){
      return pv;
    }
    int nidx = s.indexOf(delimiter);
    if(nidx==-1){
      pv[0] = s;
      pv[1] = "1";
      return pv;
    }
    try{ 
      pv[0] = getSafeString(s.substring(0, nidx)).toLowerCase();
      // A trailing delimiter, as in "target=", leaves the value empty.
      if((nidx+delimiter.length())<s.length()){
        pv[1] = getSafeString(s.substring(nidx+delimiter.length()));
      }
    }catch(Exception e){}
    return pv;
  }  

  public static String sendRequest(String[] args){
    return sendRequest(args, true);    
  }
  
  public static String sendRequest(String[] args, boolean printout){
    StringBuffer sbresp = new StringBuffer();
    try{
      StringBuffer sbquery = new StringBuffer();
      String scriptname = SCRIPT_CONVERT2SWF;
      for(int i=0; i<args.length; i++){
        String[] pvar = getParamValue(args[i], "=");
        if("proxyserver".equals(pvar[0])){
          // Names are lowercased in getParamValue, so "ProxyServer=..." also matches here.
          proxyServer = pvar[1].toLowerCase();
        }else if("scriptname".equals(pvar[0])){
          scriptname = pvar[1];
        }else if(pvar[0].length()>0){
          pvar[0] = java.net.URLEncoder.encode(pvar[0], "UTF-8");
          pvar[1] = java.net.URLEncoder.encode(pvar[1], "UTF-8");
          // Every pair ends with "&", so the query keeps a trailing ampersand.
          sbquery.append(pvar[0]).append("=").append(pvar[1]).append("&");
        }          
      }

      String server;
      if(!proxyServer.startsWith("http://") && !proxyServer.startsWith("https://")){
        server = "http://"+proxyServer;
      }else{
        server = proxyServer;
      }
      if(!server.endsWith("/")) server += "/";
        
      InputStream is = getHttpInputStream(server+scriptname+"?"+sbquery.toString());
      if(is!=null){
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
        int c;
        try{
          while((c=reader.read()) !=-1){
            sbresp.append((char)(c));
          }
        }finally{
          try{
            reader.close();
          }catch(java.net.SocketException soex){}
        }
      }else if(isBusy){
        sbresp.append("busy").append("\n");
      }
      if(printout) System.out.print(sbresp.toString());
    }catch(Exception e){
      // The error text goes into the returned string, so callers that pass printout=false still
      // see the failure.
      sbresp.append("\n").append(e.toString()); 
      if(printout) e.printStackTrace();
    }
    return sbresp.toString();
  }
  
  private static void printUsage(){
    String msg;
    msg = "Usage: java -jar convert2swfclient.jar argument1=value1 argument2=value2 ...\n"
    +"Argument list:\n"
    +"  proxyserver Convert2SWF Proxy server http/https service protocol \n"
    +"                and/or host address [http[s]://]hostname:port\n"
    +"                default: "+proxyServer+"\n"
    +"  source      source file path\n"
    +"  target        target directory or target file path\n"
    +"                if target is empty, the result is saved to the source directory\n"
    +"  resptimeout response timeout in seconds\n"
    +"                the parameter overrides http_response_timeout \n"
    +"                in proxyserver_jar.properties, default: 600 seconds\n\n"
    +"  ... and the same list of parameters as convert2swf.jar has\n\n"
    +"Example:\n"
    +"  java -jar convert2swfclient.jar proxyserver=localhost:18680\n"
    +"  source=sample.doc target=sample.swf\n";
    System.out.println(msg);    
  }
  
  /**
   * @param args the command line arguments
   */
  public static void main(String[] args){
    // Without arguments the usage text is printed and no request is sent.
    if (args.length<1){
      printUsage();
      return;
    }
    sendRequest(args);
  }
}
