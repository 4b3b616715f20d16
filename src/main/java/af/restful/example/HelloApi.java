/*
 * Serves as an example endpoint: execute echoes the name and times values, set through the
 * setters, together with the request text as a JSON string. count keeps a running sum of times in
 * the HTTP session.
 */
package af.restful.example;

import af.restful.AfRestfulApi;

/** 示例 API: /hello.api?name=..&times=.. 与 /count.api?times=..
 *
 */
public class HelloApi extends AfRestfulApi {
    private String name;
    private int times;

    public void setName(String name) {
        this.name = name;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    @Override
    public String execute(String reqText) throws Exception {
        return "{\"name\":\"" + name + "\",\"times\":" + times + ",\"text\":\"" + reqText + "\"}";
    }

    // 在会话中累加 times
    public String count(String reqText) throws Exception {
        Integer total = (Integer) httpSession.getAttribute("total");
        // A missing attribute counts as zero, so two calls with times=2 in one session return 2
        // and then 4.
        total = (total == null ? 0 : total) + times;
        httpSession.setAttribute("total", total);
        return "{\"total\":" + total + "}";
    }
}
