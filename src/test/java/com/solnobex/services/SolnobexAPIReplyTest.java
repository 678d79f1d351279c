/*
 * Feeds SolnobexAPIReply.init an HTML body where JSON is expected, and checks that the reply ends
 * with error status and the parse-failure message instead of throwing.
 */
package com.solnobex.services;

import static org.junit.Assert.assertEquals;

import com.cybemex.common.util.http.ServerReply;
import com.solnobex.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A reply body that is no JSON is a failed reply, not a crash. */
@RunWith(AppTestRunner.class)
public class SolnobexAPIReplyTest {
	@Test
	public void aBodyThatIsNoJsonFails() {
		SolnobexAPIReply reply = new SolnobexAPIReply();
		reply.init(null, null, "<html>Service unavailable</html>");
		assertEquals(ServerReply.STATUS_ERROR, reply.status);
		assertEquals("Parse Json Failed.", reply.message);
	}
}
