package com.belnolix;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A second initializer with the same mod id that only logs a greeting and keeps no state.
 */
public class Timelock implements ModInitializer {

	public static final String MOD_ID = "timelock";

	// This logger is used to write text to the console and the log file.
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("Hello Fabric world!");
	}
}
