/*
 * Captures root-logger output in memory with a "%p %m%n" layout and checks the level and text of
 * the lines written by Trace's i, main, b and end calls.
 */
package cn.dradaria.framework.util;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class TraceTest {

	@Test
	public void linesAreFormattedAndLogged() {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%p %m%n"), out);
		// The appender is removed in finally so that later tests stop writing into this
		// StringWriter.
		Logger.getRootLogger().addAppender(appender);
		try {
			Trace.i("tag", "title", new byte[] {1, -2, 3});
			Trace.main(new String[0]);
			// A "%" inside an argument must appear unchanged in the logged line, as the last two
			// assertions check.
			Trace.b("tag", "begin %s", "50%");
			Trace.end("tag", "end %s", "100%");
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		String log = out.toString();
		assertTrue(log, log.contains("INFO [tag] title{ 1, -2, 3 }\n"));
		assertTrue(log, log.contains("INFO [Test Log] Hello world.\n"));
		assertTrue(log, log.contains("ERROR [Test Log] I am a exception=\"RunningTime Exception\".\n"));
		assertTrue(log, log.contains("INFO [tag] begin 50%\n"));
		assertTrue(log, log.contains("INFO [tag] end 100%\n"));
	}
}
