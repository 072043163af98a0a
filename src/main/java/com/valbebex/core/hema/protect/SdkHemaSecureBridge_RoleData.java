/*
 * Role report sent by SdkHemaSecureBridge_Init.onUpRole. Each string field goes as a form field,
 * and gender and uploadType go as their enum names, e.g. levelUp.
 */
package com.valbebex.core.hema.protect;

/**
 * 角色上报数据
 */
public class SdkHemaSecureBridge_RoleData {

    public enum Event { create, online, levelUp, offline, other }

    public enum Gender { male, female, unknown }

    public String roleId;
    public String roleName;
    public String roleLevel;
    public String serverId;
    public String serverName;
    public String fightingCapacity;
    public String roleVip;
    public String profession;
    public String partyName;
    public String balance;
    public Gender gender;
    public Event uploadType;
}
