/*
 * Drives CoreFilter with mock requests and hand-made chains. The first test checks that the set
 * encoding is applied and that ActionContext holds the request only while the chain runs, even
 * when the chain throws. The second checks that a .jsp page passes by default and gets a 404 once
 * page access is turned off.
 */
package cn.dradaria.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CoreFilterTest {

	@Test
	public void requestIsInActionContextDuringTheChainOnly() throws Exception {
		CoreFilter filter = new CoreFilter();
		filter.setEncoding("GBK");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/note/list.json");
		final HttpServletRequest[] seen = new HttpServletRequest[1];
		// This chain records what ActionContext returns from inside the filter's call.
		filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain() {
			@Override
			public void doFilter(ServletRequest req, ServletResponse res) {
				seen[0] = ActionContext.getRequest();
			}
		});
		assertEquals("GBK", request.getCharacterEncoding());
		assertSame(request, seen[0]);
		// It is cleared after the call, so a later request on this thread sees no stale request.
		assertNull(ActionContext.getRequest());

		try {
			filter.doFilter(new MockHttpServletRequest("GET", "/x.json"), new MockHttpServletResponse(), new MockFilterChain() {
				@Override
				public void doFilter(ServletRequest req, ServletResponse res) {
					throw new IllegalStateException();
				}
			});
			fail();
		} catch (IllegalStateException e) {
			// The exception passes through the filter, and the context is still cleared.
			assertNull(ActionContext.getRequest());
		}
	}

	@Test
	public void pagesAreRefusedOnlyWhenNotAllowed() throws Exception {
		CoreFilter filter = new CoreFilter();
		MockFilterChain chain = new MockFilterChain();
		filter.doFilter(new MockHttpServletRequest("GET", "/index.jsp"), new MockHttpServletResponse(), chain);
		assertEquals("/index.jsp", ((HttpServletRequest) chain.getRequest()).getRequestURI());

		filter.setAllowAccessPage(false);
		chain = new MockFilterChain();
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(new MockHttpServletRequest("GET", "/index.jsp"), response, chain);
		assertEquals(404, response.getStatus());
		// No request reached the chain.
		assertNull(chain.getRequest());
	}

}
