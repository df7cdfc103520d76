/*
 * A servlet filter that runs once per request. It sets the request encoding, can refuse direct
 * .jsp requests, and binds the request and response to ActionContext. filter does the setup and
 * stores its cleanup in a Dispose, which doFilterInternal runs after the chain.
 */
package cn.dradaria.framework.core;

import cn.dradaria.framework.entity.Encoding;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 
 * CoreFilter
 * <br/>
 * 该过滤器初始化了ActionContext，为开发者提供了方便的编程接口。
 */
public class CoreFilter extends OncePerRequestFilter {
    private static final String JSP = ".jsp";

    private String encoding = Encoding.UTF_8.name();
    private boolean allowAccessPage = true;

    /**
     * Lets filter hand back a cleanup action as well as its boolean result.
     */
    protected class Dispose {
        private Runnable runnable;

        public Runnable getRunnable() {
            return runnable;
        }

        public void setRunnable(Runnable runnable) {
            this.runnable = runnable;
        }
    }

    /**
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isAllowAccessPage() {
        return allowAccessPage;
    }

    public void setAllowAccessPage(boolean allowAccessPage) {
        this.allowAccessPage = allowAccessPage;
    }

    /**
     * Returns false once the response is complete and the chain must not run. The encoding is set
     * even for requests that are rejected. getRequestURI leaves out the query string, so
     * /a.jsp?x=1 is still refused.
     */
    protected boolean filter(HttpServletRequest request, HttpServletResponse response, Dispose dispose)
            throws IOException {
        request.setCharacterEncoding(encoding);

        if (!allowAccessPage && request.getRequestURI().endsWith(JSP)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return false;
        }
        ActionContext.setContext(request, response);
        // The cleanup is registered only after the context is set, so a rejected request has
        // nothing to undo.
        dispose.setRunnable(new Runnable() {

            @Override
            public void run() {
                ActionContext.removeContext();
            }
        });

        return true;
    }

    /**
     * The method is final, so subclasses change behaviour only through filter. The finally block
     * removes the context even when the chain throws.
     */
    protected final void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException {

        Dispose dispose = new Dispose();

        if (!filter(request, response, dispose)) {
            return;
        }

        try {
            filterChain.doFilter(request, response);
        } finally {
            Runnable runnable = dispose.getRunnable();
            if (runnable != null) {
                runnable.run();
            }
        }
    }

}
