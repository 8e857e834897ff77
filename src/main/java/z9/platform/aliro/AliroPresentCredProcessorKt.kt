@file:JvmName("AliroPresentCredProcessorKt")

package z9.platform.aliro

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Shared by every class in this package, all logging under AliroPresentCredProcessor.
 */
internal val logger: Logger = LogManager.getLogger(AliroPresentCredProcessor::class.java)
