/* Stand-in for the IM SDK's group: what the IM cloud holds about a group. */
package com.yuntongxun.ecsdk.im;

public class ECGroup {
    public enum Permission { NONE, NEED_AUTH, PRIVATE }

    private String groupId;
    private String name;
    private String owner;
    private String declare;
    private Permission permission = Permission.NONE;

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getDeclare() { return declare; }
    public void setDeclare(String declare) { this.declare = declare; }
    public Permission getPermission() { return permission; }
    public void setPermission(Permission permission) { this.permission = permission; }
}
