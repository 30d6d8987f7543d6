package com.kedong.platform.imdg.client;

import com.hazelcast.client.HazelcastClient;
import com.kedong.platform.imdg.client.config.ClientConfig;
import com.kedong.platform.imdg.core.KDMDGInstance;

/**
 * Stand-in for the grid product's client entry point: starts a Hazelcast client.
 */
public class KDMDGClient {

	public static KDMDGInstance newKDMDGClient(ClientConfig config) {
		return new KDMDGInstance(HazelcastClient.newHazelcastClient(config));
	}
}
