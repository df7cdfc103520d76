/*
 * Boots the example's Spring context from example.xml and drives it through MockMvc with a
 * CoreFilter in front, so each request passes the filter, a controller and the framework's result
 * and exception handling. The nested ShapeController adds endpoints that return a bean, a list, a
 * page, null, a string, a thrown exception and a cached result, and NoteController supplies the
 * rest. Every request goes through call, which requires a JSON content type and parses the body,
 * so each assertion reads a field of the envelope. The cache test relies on a static counter that
 * is never reset and compares only its values before and after.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.dradaria.framework.core.CoreFilter;
import cn.dradaria.framework.core.PaginatedList;
import cn.dradaria.framework.core.PaginatedListImpl;
import cn.dradaria.framework.exception.ErrorCodes;
import cn.dradaria.framework.mvc.BaseExceptionHandler;
import cn.dradaria.framework.mvc.cache.Cacheable;
import cn.dradaria.framework.mvc.sign.SignUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.stereotype.Controller;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * J5, J6 and J7 through the example's own Spring XML and its CoreFilter, with MockMvc.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:example.xml")
public class ExampleWebTest {

	/** Found by the example's component scan: the result shapes the example's controller has none of. */
	@Controller
	@RequestMapping("/shape")
	public static class ShapeController {

		/**
		 * Counts the runs of cached's body. It is static and shared by all tests, so the checks
		 * look at its change, never its absolute value.
		 */
		static int calls;

		@RequestMapping("/bean")
		public Note bean() {
			return note(7, "seven");
		}

		@RequestMapping("/list")
		public List<Note> list() {
			return Arrays.asList(note(1, "a"), note(2, "b"));
		}

		@RequestMapping("/page")
		public PaginatedList<Note> page() {
			// The last argument is the total, which the envelope shows as "total": 57.
			return new PaginatedListImpl<Note>(Arrays.asList(note(3, "c")), 2, 1, 57);
		}

		@RequestMapping("/none")
		public Note none() {
			// A null result gives an envelope that holds only the code, {"code":0}.
			return null;
		}

		@RequestMapping("/text")
		public String text() {
			return "plain";
		}

		@RequestMapping("/fail")
		public Note fail() {
			// This message must not reach the client; the envelope carries code -1 and
			// ERROR_SYSTEM's message instead.
			throw new IllegalStateException("not for the client");
		}

		@RequestMapping("/cached")
		public Note cached(Key key) {
			// Each run of the body bumps calls, so an unchanged counter shows the answer came from
			// the cache.
			return note(++calls, key.getK());
		}

	}

	public static class Key implements Cacheable {

		private String k;

		public String getK() {
			return k;
		}

		public void setK(String k) {
			this.k = k;
		}

		@Override
		public String cacheKey() {
			// The key depends only on k, so two requests with the same k share one cache entry.
			return "example-test:" + k;
		}

		@Override
		public int cacheExpire() {
			return 60;
		}

	}

	@Resource
	private WebApplicationContext context;

	@Resource
	private BaseExceptionHandler exceptionHandler;

	private MockMvc mvc;

	@Before
	public void setUp() {
		// Each test gets a new CoreFilter placed ahead of the dispatcher.
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(new CoreFilter()).build();
	}

	@Test
	public void resultsAreWrittenAsTheEnvelope() throws Exception {
		JSONObject bean = call(get("/shape/bean.json"));
		// Success is code 0, with the returned bean under "data".
		assertEquals(0, bean.getInt("code"));
		assertEquals("seven", bean.getJSONObject("data").getString("title"));
		assertEquals(2, call(get("/shape/list.json")).getJSONArray("data").length());
		JSONObject page = call(get("/shape/page.json"));
		// A PaginatedList adds "total" beside "data", and "data" holds only the current page's
		// rows.
		assertEquals(57, page.getLong("total"));
		assertEquals("c", page.getJSONArray("data").getJSONObject(0).getString("title"));
		assertEquals("{\"code\":0}", call(get("/shape/none.json")).toString());
		assertEquals("plain", call(get("/shape/text.json")).getString("data"));
		// the example's own endpoint: its service's page of the rows import.sql seeds
		JSONObject notes = call(get("/note/list.json").param("pageSize", "1"));
		// total counts both seeded rows while data holds only the one row a page size of 1 allows.
		assertEquals(2, notes.getLong("total"));
		assertEquals(1, notes.getJSONArray("data").length());
	}

	@Test
	public void exceptionsAreWrittenAsTheEnvelope() throws Exception {
		// An id with no row makes NoteController throw its TerminationException, and the envelope
		// carries that ErrorCode's own code and message.
		JSONObject unknown = call(get("/note/get.json").param("id", "999"));
		assertEquals(NoteController.NOTE_NOT_FOUND.getCode(), unknown.getInt("code"));
		assertEquals(NoteController.NOTE_NOT_FOUND.getMessage(), unknown.getString("message"));
		JSONObject other = call(get("/shape/fail.json"));
		assertEquals(-1, other.getInt("code"));
		assertEquals(ErrorCodes.ERROR_SYSTEM.getMessage(), other.getString("message"));

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/docs/intro");
		// resolveException is called directly with no handler. For "/docs/intro" it returns a view
		// named after the path, while "/index.jsp" gets status 404 instead.
		ModelAndView view = exceptionHandler.resolveException(request, new MockHttpServletResponse(), null,
				new NoHandlerFoundException("GET", "/docs/intro", new HttpHeaders()));
		assertEquals("/docs/intro", view.getViewName());
		MockHttpServletResponse response = new MockHttpServletResponse();
		exceptionHandler.resolveException(new MockHttpServletRequest("GET", "/index.jsp"), response, null,
				new NoHandlerFoundException("GET", "/index.jsp", new HttpHeaders()));
		assertEquals(404, response.getStatus());
	}

	@Test
	public void aspectServesTheCacheAndChecksFormsBeforeTheCall() throws Exception {
		// A key new to this run makes the first request miss any entry already stored, so the body
		// runs.
		String key = "k" + System.nanoTime();
		JSONObject first = call(get("/shape/cached.json").param("k", key));
		int calls = ShapeController.calls;
		JSONObject second = call(get("/shape/cached.json").param("k", key));
		assertEquals(calls, ShapeController.calls);
		assertEquals(first.toString(), second.toString());
		// A different k is a different key, so the body runs exactly once more.
		call(get("/shape/cached.json").param("k", key + "x"));
		assertEquals(calls + 1, ShapeController.calls);

		JSONObject saved = call(signed("title", "third"));
		assertEquals(0, saved.getInt("code"));
		assertEquals(3, saved.getInt("data"));
		// An empty title is signed correctly but breaks the @Size(min = 1) rule, giving
		// ERROR_BAD_PARAM.
		assertEquals(ErrorCodes.ERROR_BAD_PARAM.getCode(), call(signed("title", "")).getInt("code"));
		// A second title value added after signing no longer matches the sign, giving
		// ERROR_BAD_SIGN.
		assertEquals(ErrorCodes.ERROR_BAD_SIGN.getCode(), call(signed("title", "third").param("title", "fourth")).getInt("code"));
	}

	private static Note note(int id, String title) {
		Note note = new Note();
		note.setId(id);
		note.setTitle(title);
		return note;
	}

	private static MockHttpServletRequestBuilder signed(String name, String value) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put(name, value);
		// genSign works on the map before it is copied into the request, so whatever it puts in
		// the map is sent as parameters too.
		SignUtils.genSign(params);
		MockHttpServletRequestBuilder request = post("/note/save.json");
		for (Map.Entry<String, String> param : params.entrySet()) {
			request.param(param.getKey(), param.getValue());
		}
		return request;
	}

	private JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
		MvcResult result = mvc.perform(request).andReturn();
		// Every response, errors included, must be UTF-8 JSON before its body is parsed.
		assertEquals("application/json;charset=UTF-8", result.getResponse().getContentType());
		return new JSONObject(result.getResponse().getContentAsString());
	}

}
