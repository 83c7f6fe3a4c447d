/*
 * Binds Bitronix as the JNDI transaction manager to check that TransObj begins, commits and rolls
 * back a real UserTransaction only when TRANTYPE is jta. With the shipped type, all three calls
 * leave no transaction. The finally block restores jdbc, shuts the manager down and clears the
 * naming property for other tests.
 */
package obvilix.pub;

import static org.junit.Assert.assertEquals;

import javax.naming.Context;
import javax.transaction.Status;

import org.junit.Test;

import bitronix.tm.BitronixTransactionManager;
import bitronix.tm.TransactionManagerServices;

public class TransObjTest {

	@Test
	public void jtaBeginsCommitsAndRollsBackOnlyWithTypeJta() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "bitronix.tm.jndi.BitronixInitialContextFactory");
		// A null journal keeps Bitronix from writing journal files.
		TransactionManagerServices.getConfiguration().setJournal("null");
		BitronixTransactionManager tm = TransactionManagerServices.getTransactionManager();
		try {
			TransObj to = new TransObj(); // TRANTYPE as shipped
			to.beginTrans();
			assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
			to.commit();
			to.rollback();
			ConstObj.TRANTYPE = "jta";
			to = new TransObj();
			to.beginTrans();
			assertEquals(Status.STATUS_ACTIVE, tm.getStatus());
			to.commit();
			assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
			to.beginTrans();
			to.rollback();
			assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
		} finally {
			ConstObj.TRANTYPE = "jdbc";
			tm.shutdown();
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
	}
}
