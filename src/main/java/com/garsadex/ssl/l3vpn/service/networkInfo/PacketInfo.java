/*
 * Holds one intercepted packet's destination, source, sending uid and protocol code, translating
 * the code to a name when constructed. isValid records whether that code was recognised, and
 * format refuses to build its short form for unrecognised codes.
 */
package com.garsadex.ssl.l3vpn.service.networkInfo;

public class PacketInfo{
	public String domain = "";             /**< 目的地址主机名称*/
	public String host = "";	           /**< 目的地址主机地址*/
	public int port;		           /**< 目的地址主机端口*/
	public int uid;                     /**< 发起数据包的uid*/
	public int proto;                   /**< 协议类型*/
	public String srcHost = "";            /**< 源地址主机地址*/
	public int srcPort;                 /**< 源地址主机端口*/
	
	// 扩展
	public boolean isValid;
	public String protoStr;
	
	public PacketInfo(String desDomain, String desHost, int desPort, int uid, int proto, String srcHost, int srcPort)
	{
		this.domain = desDomain;
		this.host = desHost;
		this.port = desPort;
		this.uid = uid;
		this.proto = proto;
		this.srcHost = srcHost;
		this.srcPort = srcPort;
		
		isValid = true;
		
		// Codes 0, 1 and 2 map to TCP, UDP and ICMP; any other code gives "unknown" and clears
		// isValid.
		if (proto == 0) {
			this.protoStr = "TCP";
		} else if (proto == 1) {
			this.protoStr = "UDP";
		} else if (proto == 2) {
			this.protoStr = "ICMP";
		} else {
			this.protoStr = "unknown";
			isValid = false;
		}
	}
	
	/**
	 * For example proto 1, domain "a.example" and port 53 give "UDP a.example:53"; an invalid
	 * protocol throws IllegalArgumentException.
	 */
	public String format(){
		if (!isValid) {
			throw new IllegalArgumentException("error, invalid arugment.");
		}
		return String.format("%s %s:%d", this.protoStr, this.domain, this.port);
	}
	
	/**
	 * Unlike format, this works for invalid protocols too and prints both the raw code and its
	 * name.
	 */
	public String toString() {
		return  String.format("srchost is %s, srcport is %d, deshost is %s(%s), desport is %d, uid is %d, proto is %d = %s",
				this.srcHost, this.srcPort, this.domain, this.host, this.port, this.uid, this.proto, this.protoStr);
	}
	
}
