package com.kedong.platform.imdg.core;

import com.hazelcast.nio.Address;

/**
 * Stand-in for the grid product's cluster member: a Hazelcast member.
 */
public class Member {

	private final com.hazelcast.core.Member member;

	public Member(com.hazelcast.core.Member member) {
		this.member = member;
	}

	public Address getAddress() {
		return member.getAddress();
	}
}
