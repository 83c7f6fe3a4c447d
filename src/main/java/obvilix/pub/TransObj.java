/*
 * Demarcates JTA transactions through a UserTransaction looked up by the JNDI name
 * ConstObj.TRANNAME, but only when ConstObj.TRANTYPE is "jta". Otherwise every method does
 * nothing.
 */
package obvilix.pub;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

public class TransObj {
	/**
	 * Set only by the JTA lookup in the constructor.
	 */
	private UserTransaction ut=null;

	public TransObj() throws Exception{
		if(ConstObj.TRANTYPE.equals("jta")){
			Context ctx = new InitialContext();
			ut=(UserTransaction)ctx.lookup(ConstObj.TRANNAME);
		}
	}
	
	public void beginTrans() throws Exception{
		if(ConstObj.TRANTYPE.equals("jta"))ut.begin();
	}
	
	public void commit() throws Exception{
		if(ConstObj.TRANTYPE.equals("jta")&&ut!=null)ut.commit();
	}

	public void rollback() throws Exception{
		if(ConstObj.TRANTYPE.equals("jta")&&ut!=null)ut.rollback();
	}

}
