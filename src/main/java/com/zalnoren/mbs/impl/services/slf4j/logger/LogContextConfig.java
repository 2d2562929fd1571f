/*
 * Combines the enhancer and appender roles in one type; OSGiLogger calls enhance before building
 * each entry and then append.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender;
import com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer;

public interface LogContextConfig extends LogEntryEnhancer, LogEntryAppender {

}
