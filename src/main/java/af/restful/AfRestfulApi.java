/*
 * Base for API classes: the filter hands it the request, response and session through setContext,
 * then passes the request body to execute, whose returned text becomes the reply.
 */
package af.restful;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class AfRestfulApi {
    protected HttpServletRequest httpReq;
    protected HttpServletResponse httpResp;
    protected HttpSession httpSession;
    
    public void setContext(HttpServletRequest req, HttpServletResponse resp) {
        httpReq = req;
        httpResp = resp;
        httpSession = req.getSession();
    }
    
    public abstract String execute(String reqText) throws Exception;
}
