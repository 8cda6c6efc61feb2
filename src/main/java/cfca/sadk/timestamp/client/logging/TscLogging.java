package cfca.sadk.timestamp.client.logging;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

public final class TscLogging {

    private TscLogging() {
    }

	/**
	 * The logger which used to log debug message.
	 * */
    public static final Logger DEBUG_LOGGER = LoggerFactory.getLogger("timestampTsc.debugLogger");

	/**
	 * The logger which used to log system status information. 
	 * */
    public static final Logger SYSTEM_LOGGER = LoggerFactory.getLogger("timestampTsc.systemLogger");

	/**
	 * The logger which used to log error message.
	 * */
    public static final Logger ERROR_LOGGER = LoggerFactory.getLogger("timestampTsc.exceptionLogger");

    /**
	 * The logger which used to log detailed environment information.
	 * */
    public static final Logger ENVIRONMENT_LOGGER = LoggerFactory.getLogger("timestampTsc.environmentLogger");
}
