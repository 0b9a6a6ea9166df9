/*
 * Settings for the list stored as white_list. Its opposite list is the black list service, fetched
 * from the shared firewall frame, or null when no frame instance is available.
 */
package com.zenrivio.csf.frame;

public class WhiteListFrame extends AbsFirewallBWList {

	public WhiteListFrame() {
		super("com.zenrivio.csf.whitelist");
	}

	@Override
	protected String getListName() {
		return "white_list";
	}
	
	@Override
	public BlackListService getOppositeList(){
		com.zenrivio.utils.refcount.RefHolder<FirewallFrame> instance = FirewallFrame.peekInstance();
		if(instance == null) return null;
		FirewallFrame frame = instance.get();
		BlackListService blackList = (BlackListService) frame.getService2(FirewallFrame.Service.BlackList);
		// the frame reference is released once the service has been fetched
		instance.release();
		return blackList;
	}
	
}
