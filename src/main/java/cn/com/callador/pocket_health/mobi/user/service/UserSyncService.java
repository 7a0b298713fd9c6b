/*
 * Keeps the local user table in step with the server. onCreate clears rows that lack a remote id,
 * loads the remaining users and finds the owner (type 5). It then sends their remote ids,
 * comma-joined and encoded by UserSeedEncoder, together with the owner id to "queryMobiUsers" on a
 * DataSyncTask2 thread. The reply arrives as message 350. Each remote map then updates the
 * matching local user, or creates one if it belongs to the owner. Local users of type 1 or 2
 * without an active remote entry have their data deleted. userList and ownerUserId are filled in
 * onCreate and read by handleMessage.
 */
package cn.com.callador.pocket_health.mobi.user.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.com.callador.pocket_health.mobi.db.DatabaseHelper;
import cn.com.callador.pocket_health.mobi.session.CheckDataHolder;
import cn.com.callador.pocket_health.mobi.system.service.DataSyncTask2;
import cn.com.callador.pocket_health.mobi.user.model.UserInfo;
import cn.com.callador.pocket_health.mobi.user.util.UserSeedEncoder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserSyncService extends Service implements Handler.Callback 
{
    /**
     * Remote id of the type 5 user, as text; if several users have type 5, the last one in list
     * order wins, and the value stays null when none does.
     */
    private String ownerUserId;
    /**
     * Local users read once in onCreate; both passes in handleMessage work against this snapshot,
     * so users created during the first pass are not checked by the second.
     */
    private List userList;
    private Handler handler;

    public boolean handleMessage(Message msg) {
        if (msg.what == 350) {
            // Any result that is not a List skips both passes; the service still stops.
            Object result = DataSyncTask2.fromMessage(msg);

            if (result instanceof List) {
                List remoteList = (List) result;
                Iterator iterator = remoteList.iterator();

                while (iterator.hasNext()) {
                    Map maps = (Map) iterator.next();
                    long remoteUserId = Long.parseLong(maps.get("userId").toString());
                    UserInfo user = null;

                    Iterator iter2 = this.userList.iterator();

                    while (iter2.hasNext()) {
                        UserInfo localUsr = (UserInfo) iter2.next();
                        // Users are matched by remote user id, and the first local user with that
                        // id is the one updated.
                        if (localUsr.getRemoteUserId() == remoteUserId) {
                            user = localUsr;
                            break;
                        }
                    }

                    // A remote user with no local match is added only when its ownerUserId equals
                    // the owner's id, and it gets type 1; other unmatched entries are ignored.
                    if (user != null || maps.get("ownerUserId").toString().equals(this.ownerUserId)) {
                        if (user == null) {
                            user = new UserInfo();
                            user.setUserType(1);
                            user.setOwnerUserId(maps.get("ownerUserId").toString());
                            user.setRemoteUserId(Long.valueOf(maps.get("userId").toString()).longValue());
                        }

                        user.setLoginName(maps.get("loginName").toString());
                        user.setNickName(maps.get("userName").toString());
                        // Absent password, answer and question fields become empty strings.
                        // loginName, userName, sex, tempCorrect and yearOfBirth must be present
                        // and parseable, or the handler throws.
                        user.setLoginPassword(maps.get("loginPassword") == null?"":maps.get("loginPassword").toString());
                        user.setPasswordAnswer(maps.get("passwordAnswer") == null?"":maps.get("passwordAnswer").toString());
                        user.setPasswordQuestion(maps.get("passwordQuestion") == null?"":maps.get("passwordQuestion").toString());
                        user.setSex(Integer.parseInt(maps.get("sex").toString()));
                        user.setTempCorrect(Float.parseFloat(maps.get("tempCorrect").toString()));
                        user.setYearOfBirth(Integer.parseInt(maps.get("yearOfBirth").toString()));
                        String date = (String) maps.get("registedDate");

                        // An unparsable date is logged and leaves the registration date unchanged.
                        if (date != null && date.length() > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            try {
                                Date registedDate = sdf.parse(date);
                                user.setRegisteredDate(registedDate);
                            } 
                            catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

	                    // A fresh helper is opened and closed for each saved user.
	                    DatabaseHelper db = new DatabaseHelper(this);

	                    db.saveUserInfo(user);
                        db.close();
                    }
                }

                // Remove local users that are no longer active on the server
                Iterator iter3 = this.userList.iterator();

                while (iter3.hasNext()) {
                    UserInfo userInfo = (UserInfo) iter3.next();
                    // Only types 1 and 2 are checked here, so the owner (type 5) and other types
                    // are never deleted by this pass.
                    if(userInfo.getUserType() == 1 || userInfo.getUserType() == 2) {
	                    Iterator iter4 = ((List) result).iterator();
	                    boolean find = false;
	
	                    while (iter4.hasNext()) {
	                        Map map = (Map) iter4.next();
	                        long remoteUserId = Long.parseLong(map.get("userId").toString());
	
	                        // A user is kept only if some remote entry has its id and status "1".
	                        // An entry with any other status, or no entry, leads to deletion.
	                        // Because the update pass runs first, an inactive matched user is
	                        // saved and then deleted.
	                        if (userInfo.getRemoteUserId() == remoteUserId && "1".equals(map.get("status"))) {
	                            find = true;
	                            break;
	                        }
	                    }
	
	                    if (!find) {
	                        DatabaseHelper db = new DatabaseHelper(this);
	                        db.deleteUserData(userInfo.getId());
	                        db.close();
	                    }
                    }
                }
            }

            stopSelf();
        }

        return false;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        // An age of 0 in the holder stops the service before any database work.
        if (CheckDataHolder.getInstance().getAge() == 0) {
            stopSelf();
            return;
        }

        this.handler = new Handler(this);
        DatabaseHelper db = new DatabaseHelper(this);
        
        // Rows without a remote id are removed before listing, so every user in userList has an id
        // to send.
        db.execRawSql("delete from user_info where remote_user_id=0 or remote_user_id is null");
        this.userList = db.listUsers(new int[0]);
        db.close();

        StringBuffer sb = new StringBuffer();
        UserInfo user;

        // The for-update clause appends each remote id after the body, so a comma goes before
        // every id except the first. For example, ids 7, 9 and 12 give "7,9,12".
        for (Iterator iter = this.userList.iterator(); iter.hasNext(); sb.append(user.getRemoteUserId())) {
            user = (UserInfo) iter.next();
            if (sb.length() > 0) {
            	sb.append(",");
            }
            
			if(user.getUserType() == 5){
				ownerUserId = user.getRemoteUserId() + "";
			}
        }

        Map params = new HashMap();

        // Places the encoded id list under "userIds" and its seed under "seed" in params.
        UserSeedEncoder.putEncodedParam(params, sb.toString(), "userIds");
        params.put("ownerUserId", this.ownerUserId);        
        
        // Without a subtitle, or with no ids to send, the service stops without making a request.
        if (CheckDataHolder.getInstance().getSubtitle() == null) {
            stopSelf();
        }
        else if (sb.length() == 0) {
            stopSelf();
        }
        else {
            // The task runs on its own thread and reports back through this service's handler, and
            // handleMessage acts only on what 350.
            DataSyncTask2 task = new DataSyncTask2("queryMobiUsers", params, this.handler, -1);

            new Thread(task).start();
        }
    }
}
