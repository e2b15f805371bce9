package jp.gr.study.webtime;

/**
 * This is the bean info class for LearningControl
 */
public class LearningControlBeanInfo {

}
