/*
 * Prints the user_id and user_name of each sys_user row, read through DbObj on data source "DSN",
 * and prints any error message.
 */
package obvilix.pub;

public class mytest  {

	public static void main(String[] args) {
		try {
			int i;
			DbObj dbo=new DbObj("DSN");
			
			RsVO rvo=dbo.getRset("select user_id,user_name from sys_user order by user_id");
			for(i=0;i<rvo.rowCount;i++){
				System.out.println(rvo.getItem(i,"user_id")+"     "+rvo.getItem(i,"user_name"));
			}
			
		}
		catch(Exception ex){
		    System.out.println("error message: "+ex.getMessage());       
		}

	}

}
