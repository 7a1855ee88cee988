/*
 * Maps string status codes to fixed Chinese display texts through four independent static lookups
 * that share one code set. Codes a method does not list give an empty string, and a null code
 * throws NullPointerException, because a Java switch on a String dereferences it.
 */
package com.caldanor.nmg.cloud.status;

public class StatusText {

    public static String appointmentStatusText(String status) {
        // Any unlisted code falls through the switch and returns this empty string rather than
        // null; for example, 13 does so here.
        String result = "";
        switch (status) {
            case "1":
                result = "预约成功";
                break;
            case "2":
                result = "待就诊";
                break;
            case "3":
                result = "就诊中";
                break;
            case "4":
                result = "已就诊";
                break;
            case "5":
                result = "就诊结束";
                break;
            // Seven codes share one label, and since each case is an exact string match, their
            // order has no effect.
            case "18":
            case "19":
            case "11":
            case "14":
            case "15":
            case "16":
            case "12":
                result = "已取消预约";
                break;
        }
        return result;
    }

    /**
     * Codes 3, 4, 5, 18 and 19 have no case and yield an empty string; 2 and 13 share one label,
     * and five other codes share another.
     */
    public static String payActionText(String status) {
        String result = "";
        switch (status) {
            case "1":
                result = "立即支付";
                break;
            case "2":
            case "13":
                result = "取消预约";
                break;
            case "14":
            case "15":
            case "16":
            case "11":
            case "12":
                result = "重新预约";
                break;
        }
        return result;
    }

    public static String paymentStatusText(String status) {
        String result = "";
        switch (status) {
            case "1":
                result = "待支付";
                break;
            case "2":
            case "3":
            case "4":
            case "5":
                result = "支付成功";
                break;
            case "11":
            case "14":
                result = "退费中";
                break;
            // Code 13 has text here and in appointmentTipText but not in appointmentStatusText, so
            // the lookups differ on which codes produce text.
            case "13":
                result = "爽约";
                break;
            case "15":
            case "16":
                result = "退费成功";
                break;
            case "12":
                result = "未付款";
                break;
        }
        return result;
    }

    public static String appointmentTipText(String status) {
        String result = "";
        switch (status) {
            case "1":
                result = "预约成功, 请在30分钟内完成支付";
                break;
            case "2":
                result = "待就诊, 请按预约时间提前5分钟进行候诊";
                break;
            case "3":
                result = "就诊中, 请勿退出视频";
                break;
            // Codes 4 and 5 share one sentence, as do 11 with 14 and 15 with 16, while 18 and 19
            // return empty.
            case "4":
            case "5":
                result = "已就诊, 请在问诊记录中查询诊断及处方信息";
                break;
            case "11":
            case "14":
                result = "系统正在退费中, 请耐心等待";
                break;
            case "12":
                result = "超时未支付, 如需就诊请重新预约";
                break;
            case "13":
                result = "您未按照约定的时间进行就诊, 如需帮助请咨询客服";
                break;
            case "15":
            case "16":
                result = "费用已原路返还, 请注意查收";
                break;
        }
        return result;
    }


}
