/*
 * The data of a question-answer polling result.
 */
package kd.bos.gptas.qa1.model;

public class LLMAPIMsg {
}
