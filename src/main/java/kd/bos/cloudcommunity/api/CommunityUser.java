/*
 * The plain data of one bos_comm_user row: the community uid, names, company and credit.
 */
package kd.bos.cloudcommunity.api;

public class CommunityUser {
    /**
     * Boxed, so it stays null until set; CommunityuserServiceImpl fills it by parsing the row's
     * uid text.
     */
    private Long uid;
    private String name;
    private String nickname;
    private String company;
    /**
     * Both credit counts are boxed Integers left null until set; the lookup service copies them
     * with a cast, so a null column stays null here instead of becoming 0.
     */
    private Integer availablecredit;
    private Integer usedcredit;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public Integer getAvailablecredit() {
        return availablecredit;
    }

    public void setAvailablecredit(Integer availablecredit) {
        this.availablecredit = availablecredit;
    }

    public Integer getUsedcredit() {
        return usedcredit;
    }

    public void setUsedcredit(Integer usedcredit) {
        this.usedcredit = usedcredit;
    }

    @Override
    public String toString() {
        // Concatenation prints each unset field as null rather than throwing, so this works on a
        // partly filled object.
        return "CommunityUser{uid=" + uid + ", name=" + name + ", nickname=" + nickname + ", company=" + company
                + ", availablecredit=" + availablecredit + ", usedcredit=" + usedcredit + "}";
    }
}
