/*
 * Starts an embedded Tomcat on src/main/webapp so the application's session handling is live,
 * creates and expires sessions, and checks that sys_online keeps only rows of sessions that did
 * not end.
 */
package obvilix.sys;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obvilix.pub.ConstObj;
import obvilix.pub.DbTestBase;

public class ObvilixSessionListenerTest extends DbTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sessionEndDeletesItsOnlineRow() throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.getRoot().getPath());
		tomcat.setAddDefaultWebXmlToWebapp(false);
		Context ctx = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		((StandardJarScanner) ctx.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		try {
			Session session = ctx.getManager().createSession(null);
			exec("insert into sys_online values(?,'u1'),('other','u2')", session.getId());
			session.expire();
			assertEquals("other", dbo.getString("select group_concat(session_id) from sys_online"));
			// 两个线程同时结束各自的会话（Debug每次重读语句104）：每个会话删除的是自己那一行
			ConstObj.VERSION = "Debug";
			// Forty sessions are created; two threads expire the even and odd indexes at the same
			// time, so only the other row may remain.
			final Session[] ss = new Session[40];
			for (int i = 0; i < ss.length; i++) {
				ss[i] = ctx.getManager().createSession(null);
				exec("insert into sys_online values(?,'u')", ss[i].getId());
			}
			Thread[] ts = new Thread[2];
			for (int k = 0; k < ts.length; k++) {
				final int from = k;
				ts[k] = new Thread(() -> {
					for (int i = from; i < ss.length; i += ts.length) ss[i].expire();
				});
				ts[k].start();
			}
			for (Thread t : ts) t.join();
			assertEquals("other", dbo.getString("select group_concat(session_id) from sys_online"));
		} finally {
			// Tomcat is stopped and destroyed even when an assertion fails.
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
