/*
 * Spring controller under /note that lists, saves and fetches Note rows through the injected
 * NoteService. list takes a Page, which binds from request parameters and also supplies its cache
 * key and expiry. save takes a NoteForm that carries its own sign check and validation. get turns
 * a missing row into a TerminationException carrying NOTE_NOT_FOUND.
 */
package example;

import cn.dradaria.framework.core.PaginatedList;
import cn.dradaria.framework.exception.ErrorCode;
import cn.dradaria.framework.exception.TerminationException;
import cn.dradaria.framework.mvc.cache.Cacheable;
import cn.dradaria.framework.mvc.sign.SignUtils;
import cn.dradaria.framework.mvc.sign.Signable;
import cn.dradaria.framework.mvc.validator.Validateable;
import cn.dradaria.framework.mvc.validator.Validator;

import javax.annotation.Resource;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every return value and exception is written by the framework as a JSON envelope.
 */
@Controller
@RequestMapping("/note")
public class NoteController {

	/**
	 * Code 2001 and its message reach the client as the envelope's code and message when get finds
	 * no row.
	 */
	public static final ErrorCode NOTE_NOT_FOUND = new ErrorCode(2001, "no such note");

	@Resource
	private NoteService noteService;

	/** The page is cached in Redis under its cache key. */
	@RequestMapping("/list")
	public PaginatedList<Note> list(Page page) {
		// "from Note" is the query text handed to the service along with the page number and size.
		return noteService.findPaginated(page.getPageNo(), page.getPageSize(), "from Note");
	}

	/** The sign is checked before the call, the form validated before it runs. */
	@RequestMapping("/save")
	public Integer save(NoteForm form) throws TerminationException {
		Note note = new Note();
		note.setTitle(form.getTitle());
		// Returns the id the save produced. With two rows already seeded, the next one is 3.
		return noteService.save(note);
	}

	@RequestMapping("/get")
	public Note get(@RequestParam("id") Integer id) throws TerminationException {
		Note note = noteService.get(id);
		if (note == null) {
			// Throwing instead of returning null gives the client code 2001 rather than an empty
			// success.
			throw new TerminationException(NOTE_NOT_FOUND);
		}
		return note;
	}

	public static class Page implements Cacheable {

		/**
		 * These defaults stay when the request omits pageNo or pageSize.
		 */
		private int pageNo = 1;

		private int pageSize = 10;

		public int getPageNo() {
			return pageNo;
		}

		public void setPageNo(int pageNo) {
			this.pageNo = pageNo;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		@Override
		public String cacheKey() {
			// There is one key per page number and size, so pageNo=1 with pageSize=1 caches under
			// "note:list:1:1", apart from the default "note:list:1:10".
			return "note:list:" + pageNo + ":" + pageSize;
		}

		@Override
		public int cacheExpire() {
			return 60;
		}

	}

	public static class NoteForm implements Validateable, Signable {

		/**
		 * validate enforces these, refusing a missing title, an empty one or one over 100
		 * characters.
		 */
		@NotNull
		@Size(min = 1, max = 100)
		private String title;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		@Override
		public void validate() throws TerminationException {
			Validator.validate(this);
		}

		@Override
		public void checkSign() throws TerminationException {
			// Takes no arguments, so what it checks is the signed parameters of the current
			// request. A parameter added after signing makes it fail with ERROR_BAD_SIGN.
			SignUtils.checkSign();
		}

	}

}
