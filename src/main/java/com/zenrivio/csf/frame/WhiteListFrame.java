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
	public BlackListService getBlackList(){
		com.zenrivio.utils.ref.SharedRef instance = FirewallFrame.peekInstance();
		if(instance == null) return null;
		FirewallFrame frame = (FirewallFrame) instance.get();
		BlackListService blackList = (BlackListService) frame.getService(FirewallFrame.Service.BlackList);
		// the frame reference is released once the service has been fetched
		instance.release();
		return blackList;
	}
	
}
