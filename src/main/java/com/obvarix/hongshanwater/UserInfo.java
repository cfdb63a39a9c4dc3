/*
 * Plain data holder for a response with a numeric code, a success flag, a message and a user
 * record in data. DataBean carries the user's account, names, contact details, birthday and sex,
 * and tenant, role, department and post ids, each with a matching display name such as roleName or
 * deptName. All fields are public with no checks or logic, so any code or mapper sets them
 * directly, and toString prints the whole record.
 */
package com.obvarix.hongshanwater;

/**
 * <p>
 * 用户信息表
 * </p>
 **/
public class UserInfo {

    /**
     * code
     */
    public int code;

    /**
     * success
     */
    public boolean success;

    /**
     * msg
     */
    public String msg;

    /**
     * data
     */
    public DataBean data;

    /**
     * Static nested, so a DataBean can be created and filled without a UserInfo around it.
     */
    public static class DataBean {
        /**
         * id
         */
        public String id;

        /**
         * Numeric fields such as this start at 0 and string fields at null until assigned;
         * controlState has no Javadoc and is printed last by toString.
         */
        public int controlState;

        /**
         * createUser
         */
        public String createUser;

        /**
         * createUserName
         */
        public String createUserName;

        /**
         * createPhone
         */
        public String createPhone;

        /**
         * createDept
         */
        public String createDept;

        /**
         * createTime
         */
        public String createTime;

        /**
         * updateUser
         */
        public String updateUser;

        /**
         * updateUserName
         */
        public String updateUserName;

        /**
         * updateTime
         */
        public String updateTime;

        /**
         * 状态
         */
        public String status;

        /**
         * isDeleted
         */
        public int isDeleted;

        /**
         * 租户编号
         */
        public String tenantId;

        /**
         * 编号
         */
        public String code;

        /**
         * 用户平台
         */
        public int userType;

        /**
         * 账号
         */
        public String account;

        /**
         * 昵称
         */
        public String name;

        /**
         * 真名
         */
        public String realName;

        /**
         * 头像
         */
        public String avatar;

        /**
         * 邮箱
         */
        public String email;

        /**
         * 手机
         */
        public String phone;

        /**
         * 生日
         */
        public String birthday;

        /**
         * 性别
         */
        public int sex;

        /**
         * 角色id
         */
        public String roleId;

        /**
         * 部门id
         */
        public String deptId;

        /**
         * 岗位id
         */
        public String postId;

        /**
         * 租户名
         */
        public String tenantName;

        /**
         * 用户来源
         */
        public String userTypeName;

        /**
         * 角色名
         */
        public String roleName;

        /**
         * 部门名
         */
        public String deptName;

        /**
         * 岗位名
         */
        public String postName;

        /**
         * 性别名
         */
        public String sexName;

        /**
         * 扩展信息
         */
        public String userExt;

        /**
         * Lists every DataBean field, with strings in single quotes and numbers bare, ending with
         * controlState. Example: an unset id prints as id='null' and an unset sex as sex=0.
         */
        @Override
        public String toString() {
            return "DataBean{" +
                    "id='" + id + '\'' +
                    ", createUser='" + createUser + '\'' +
                    ", createUserName='" + createUserName + '\'' +
                    ", createPhone='" + createPhone + '\'' +
                    ", createDept='" + createDept + '\'' +
                    ", createTime='" + createTime + '\'' +
                    ", updateUser='" + updateUser + '\'' +
                    ", updateUserName='" + updateUserName + '\'' +
                    ", updateTime='" + updateTime + '\'' +
                    ", status='" + status + '\'' +
                    ", isDeleted=" + isDeleted +
                    ", tenantId='" + tenantId + '\'' +
                    ", code='" + code + '\'' +
                    ", userType=" + userType +
                    ", account='" + account + '\'' +
                    ", name='" + name + '\'' +
                    ", realName='" + realName + '\'' +
                    ", avatar='" + avatar + '\'' +
                    ", email='" + email + '\'' +
                    ", phone='" + phone + '\'' +
                    ", birthday='" + birthday + '\'' +
                    ", sex=" + sex +
                    ", roleId='" + roleId + '\'' +
                    ", deptId='" + deptId + '\'' +
                    ", postId='" + postId + '\'' +
                    ", tenantName='" + tenantName + '\'' +
                    ", userTypeName='" + userTypeName + '\'' +
                    ", roleName='" + roleName + '\'' +
                    ", deptName='" + deptName + '\'' +
                    ", postName='" + postName + '\'' +
                    ", sexName='" + sexName + '\'' +
                    ", userExt='" + userExt + '\'' +
                    ", controlState=" + controlState +
                    '}';
        }
    }
}
