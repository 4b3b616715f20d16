/*
 * Serves each request as a call to a configured API class. init reads af-restful.xml into a
 * name-to-Config map. doFilter takes the API name from the servlet path and creates a new instance
 * of the mapped class. It applies the query parameters through AfReflect and, when present, passes
 * the request and response to setContext. It then calls the configured method with the request
 * body and writes the returned string back as UTF-8; the request is never passed down the chain.
 */
package af.restful;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AfRestfulFilter implements Filter {

    /**
     * Filled only by loadXmlConfig during init and read on every request; each Config also caches
     * its loaded Class.
     */
    HashMap<String, Config> configs;
    boolean jsonpEnabled;

    public AfRestfulFilter() {
        configs = new HashMap<String, Config>();
        jsonpEnabled = false;
    }

    @Override
    public void init(FilterConfig cfg) throws ServletException {
        try {
            loadXmlConfig();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpReq = (HttpServletRequest) request;
        HttpServletResponse httpResp = (HttpServletResponse) response;

        httpResp.setContentType("text/plain");
        httpResp.setCharacterEncoding("UTF-8");

        String replyText = "";
        try {
            replyText = handleRequest(httpReq, httpResp);
        } catch (Exception e) {
            // Any failure while handling, such as an unknown API name or a bad query value,
            // becomes a 400 response carrying the exception message, and no body is written.
            httpResp.sendError(HttpServletResponse.SC_BAD_REQUEST, "出错:" + e.getMessage());
            e.printStackTrace();
            return;
        }

        byte[] outdata = replyText.getBytes("UTF-8");
        httpResp.setContentLength(outdata.length);
        httpResp.setHeader("Connection", "close");
        OutputStream out = httpResp.getOutputStream();
        out.write(outdata);
        out.close();

    }

    private String handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String reqText = readAsText(request.getInputStream(), "UTF-8");
        String servletPath = request.getServletPath();

        int slashIndex = servletPath.lastIndexOf('/');
        int dotIndex = servletPath.lastIndexOf('.');

        // The API name is the text between the last slash and the last dot, e.g.
        // "/api/GetUser.api" gives "GetUser"; a path with no dot makes substring throw, which ends
        // in a 400.
        String apiName = servletPath.substring(slashIndex + 1, dotIndex);

        Config cfg = configs.get(apiName);
        if (cfg == null) {
            throw new Exception("找不到RESTful API处理的类 : " + apiName);
        }

        // The class is loaded on first use and stored in the shared Config, so later requests skip
        // Class.forName.
        if (cfg.clazz == null) {
            String apiClassName = cfg.className;
            cfg.clazz = Class.forName(apiClassName);
        }

        Class apiClass = cfg.clazz;
        // Each request gets its own instance, so fields set from one query are not seen by
        // another; newInstance needs an accessible no-argument constructor.
        Object apiObject = apiClass.newInstance();

        //setQueryString
        String query = request.getQueryString();
        if (query != null) {
            query = query.trim();
            HashMap params = AfReflect.parseQuery(query, "&");
            AfReflect.setParameters(apiClass, apiObject, params);
        }
        

        //setContext
        try {
            // setContext is optional: a class without this exact signature, or whose setContext
            // throws, is skipped silently.
            Class[] contextTypes = new Class[]{HttpServletRequest.class, HttpServletResponse.class};
            Method setContextMethod = apiClass.getMethod("setContext", contextTypes);
            Object[] contextArgs = new Object[]{request, response};
            setContextMethod.invoke(apiObject, contextArgs);
        } catch (Exception e) {
            //ignore
        }

        
        //调用配置的方法 (缺省为 execute)
        Class[] paramTypes = new Class[]{String.class};
        Method executeMethod = apiClass.getMethod(cfg.methodName, paramTypes);

        Object[] args = new Object[]{reqText};
        // The configured method must take one String, the raw body, and return a String; otherwise
        // getMethod or the cast throws.
        String json = (String) executeMethod.invoke(apiObject, args);
        
        
        //jsonp: only plain identifier-like callback names are accepted
        String jsonp = request.getParameter("jsonp");
        String jsonpCallback = request.getParameter("callback");
        
        // Wrapping needs the config switch, jsonp=true and a callback made only of letters,
        // digits, underscore, dollar or dot; e.g. callback "cb" turns {"a":1} into cb({"a":1});.
        if (this.jsonpEnabled && "true".equals(jsonp) && jsonpCallback != null && jsonpCallback.length() > 0
                && jsonpCallback.matches("[A-Za-z0-9_$.]+")) {
        	return jsonpCallback + "(" + json + ");";
        } else {
        	return json;
        }
    }

    public String readAsText(InputStream streamIn, String charset) throws IOException {
        ByteArrayOutputStream cache = new ByteArrayOutputStream(4096);
        byte[] data = new byte[1024];

        for (;;) {
            int len = streamIn.read(data);
            if (len < 0) {
                break;
            }
            if (len == 0) {
                continue;
            }

            cache.write(data, 0, len);

            // Reading stops once more than 256 KB are buffered, so a longer body is cut off after
            // at most one extra 1 KB chunk.
            if (cache.size() > 256 * 1024) {
				break;
			}
        }

        return cache.toString(charset);
    }

    private void loadXmlConfig() throws Exception {
    	InputStream stream;
    	stream = getClass().getResourceAsStream("/af-restful.xml");
    	
        SAXReader reader = new SAXReader();
        Document xmldoc = reader.read(stream);
        
        Element root = xmldoc.getRootElement();
        stream.close();
        
        try {
            // A missing jsonp element makes elementText return null and trim throw, and the catch
            // leaves JSONP disabled.
            String jsonp=root.elementText("jsonp").trim();
            if ("yes".equals(jsonp) || "true".equals(jsonp)) {
                this.jsonpEnabled=true;
            }
        } catch(Exception e) {
        }
        
        List<Element> apis = root.elements("api");
        for (Element e : apis) {
            String name = e.attributeValue("name");
            String className = e.attributeValue("class");
            String methodName = e.attributeValue("method");
            
            // An api element without a method attribute defaults to execute; a repeated name
            // replaces the earlier entry.
            if (methodName==null || methodName.length()==0) {
                methodName="execute";
            }
                                    
            configs.put(name, new Config(name, className, methodName));
        }
    }

    class Config {
        public String name;
        public String className;
        public String methodName;
        
        public Class clazz;

        public Config(String name, String className, String methodName) {
            this.name = name;
            this.className = className;
            this.methodName=methodName;
        }
    }
}
