/*
 * Describes one server entry parsed from a JSON object by decode. It has no setters, and
 * isSandboxServer tests a flag bit in the type field.
 */
package com.alsalor.framework;

import org.json.JSONObject;

public class ServerDataBean {
	private int			serverID;			// 服务器ID
	private String		name;				// 服务器名字
	private String		address;			// 服务器地址
	private String		status;				// 服务器状态
	private int			type;				// 服务器类型，0x80 位表示沙盒服
	private boolean		recommend;			// 是否为推荐服务器
	private String 		createTime;			// 服务器创建时间
	private static final int TYPE_SANDBOX = 128;
	
	private ServerDataBean() {
	}
	
	/**
	 * Missing keys fall back to the optInt and optString defaults: 0 for numbers and an empty
	 * string for text, so an absent Recommend reads as false.
	 */
	static ServerDataBean decode(JSONObject json) {
		ServerDataBean server = new ServerDataBean();
		server.serverID = json.optInt("ServerID");
		server.name= json.optString("Name");
		server.address = json.optString("Address");
		server.status = json.optString("Status");
		server.type = json.optInt("Type");
		server.recommend = json.optInt("Recommend") > 0;
		server.createTime = json.optString("CreateTime");
		
		return server;
	}
	
	public int getServerID() {
		return serverID;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public boolean isRecommend() {
		return recommend;
	}

	public String getCreateTime() {
		return createTime;
	}

	public boolean isSandboxServer() {
		// Tests bit 0x80 alone: type 130 (0x82) is a sandbox server, type 2 is not.
		return (type & TYPE_SANDBOX) == TYPE_SANDBOX;
	}
}
