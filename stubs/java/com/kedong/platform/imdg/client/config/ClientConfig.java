package com.kedong.platform.imdg.client.config;

/**
 * Stand-in for the grid product's client configuration: Hazelcast's, whose network and
 * serialization settings the project uses as they are.
 */
public class ClientConfig extends com.hazelcast.client.config.ClientConfig {
}
