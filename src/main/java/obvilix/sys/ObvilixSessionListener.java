package obvilix.sys;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import obvilix.pub.DbObj;
import obvilix.pub.ParaVO;

public final class ObvilixSessionListener implements HttpSessionListener {    
    private static DbObj    dbo = null;
    private static ParaVO   pvo = null;
    
    public ObvilixSessionListener() throws Exception {
        super();
        try {
            dbo = new DbObj();
            pvo = new ParaVO();
        } catch (Exception ex) {
            System.out.println("error message: " + ex.getMessage());
        }//try
    }//constructor
        
    @Override
    public void sessionCreated(HttpSessionEvent hse) {
    }
    
    @Override
    public void sessionDestroyed(HttpSessionEvent hse) {
        try {
            // The ending session's id is the sole parameter passed to statement "104".
            String[] ay = {hse.getSession().getId()};
            pvo.strArray = ay;
            dbo.execSql("104", pvo);
        } catch (Exception ex) {
            System.out.println("error message: " + ex.getMessage());
        }//try
    }//sessionDestroyed

}//ObvilixSessionListener
