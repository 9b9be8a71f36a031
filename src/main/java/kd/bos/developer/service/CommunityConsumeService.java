/*
 * Charges community users credit and records each consumption.
 */
package kd.bos.developer.service;

public interface CommunityConsumeService {
    boolean consume(Object PKList, Integer consumesize, Integer clientType);
}
