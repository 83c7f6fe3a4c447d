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
        // dbo and pvo are shared: sessions that end at the same time on other threads wait their
        // turn, and when the constructor could not make them, they are made here.
        synchronized (ObvilixSessionListener.class) {
            try {
                if (dbo == null) {
                    dbo = new DbObj();
                    pvo = new ParaVO();
                }
                // The ending session's id is the sole parameter passed to statement "104".
                String[] ay = {hse.getSession().getId()};
                pvo.strArray = ay;
                dbo.execSql("104", pvo);
            } catch (Exception ex) {
                System.out.println("error message: " + ex.getMessage());
            }//try
        }//synchronized
    }//sessionDestroyed

}//ObvilixSessionListener
