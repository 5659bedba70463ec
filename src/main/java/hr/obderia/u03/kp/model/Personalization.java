/*
 * Holds a user's personalization: phone number, change time, an EMail and a list of personalized
 * maps, with mapFlag recording whether that list had entries. The list constructors derive mapFlag
 * from the list once. Later setters leave it as it is, so callers that replace the list must also
 * set the flag.
 */
package hr.obderia.u03.kp.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A user's personalization class.
 */
public class Personalization extends AbstractEntity {

    private static final long serialVersionUID = 1L;

    /**
     * One-letter status codes published for other code; nothing in this class reads them.
     */
    public static final String E_MAIL_ACTIVE = "A";

    public static final String E_MAIL_UNCONFIRMED = "U";

    public static final String E_MAIL_INACTIVE = "I";

    private int id;

    private int userId;

    private String phoneNumber;

    private Date changeTime;

    /**
     * The email and the list start non-null, so a bare instance is usable without setters.
     */
    private EMail email = new EMail();

    private List<PersonalizedMap> personalizedMapList = new ArrayList<PersonalizedMap>();

    private boolean mapFlag;

    public Personalization() {
    }

    /**
     * The list is kept by reference, not copied, and must not be null, since isEmpty is called on
     * it; an empty list gives mapFlag false.
     */
    public Personalization(int userId, List<PersonalizedMap> personalizedMapList) {
        this.userId = userId;
        this.personalizedMapList = personalizedMapList;
        mapFlag = personalizedMapList.isEmpty() ? false : true;
    }

    public Personalization(List<PersonalizedMap> personalizedMapList) {
        this.personalizedMapList = personalizedMapList;
        mapFlag = personalizedMapList.isEmpty() ? false : true;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isMapFlag() {
        return mapFlag;
    }

    public void setMapFlag(boolean mapFlag) {
        this.mapFlag = mapFlag;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Date getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(Date changeTime) {
        this.changeTime = changeTime;
    }

    public List<PersonalizedMap> getPersonalizedMapList() {
        return personalizedMapList;
    }

    public void setPersonalizedMapList(List<PersonalizedMap> personalizedMapList) {
        this.personalizedMapList = personalizedMapList;
    }

    public EMail getEmail() {
        return email;
    }

    public void setEmail(EMail email) {
        this.email = email;
    }

}
