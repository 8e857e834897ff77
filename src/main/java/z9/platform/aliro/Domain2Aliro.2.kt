package z9.platform.aliro

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Logger for this file, named after it rather than after a class.
 */
private val logger: Logger = LogManager.getLogger("z9.platform.aliro.Domain2Aliro")
