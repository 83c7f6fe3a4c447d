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
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
