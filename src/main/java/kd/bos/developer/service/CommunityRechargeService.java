/*
 * Sets or tops up the credit of community users and records each recharge.
 */
package kd.bos.developer.service;

public interface CommunityRechargeService {
    boolean recharge(Object PKList, String rechargeType, String rechargeSize);
}
