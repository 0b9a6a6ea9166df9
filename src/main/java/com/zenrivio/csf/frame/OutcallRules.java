package com.zenrivio.csf.frame;

/**
 * Decides whether a number is blocked. Modes: 0 none, 1 all, 2 all but the white list, 3 the
 * black list, 4 the black list and numbers not in contacts, 5 the black list and hidden numbers.
 * White-listed numbers, and contacts while "enabled" (contacts count as white-listed), always
 * pass in modes 2 to 5. "Block enabled" also blocks hidden numbers.
 */
public class OutcallRules {
    private final FirewallFrame frame;
    private final int mask;
    private volatile int mode = 3;
    private volatile boolean blockEnabled = false;
    private volatile boolean enabled = true;

    public OutcallRules(FirewallFrame frame, int mask) {
        this.frame = frame;
        this.mask = mask;
    }

    public static OutcallRules fromFrame(FirewallFrame frame) {
        return new OutcallRules(frame, BlackListService.MASK_CALL);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBlockEnabled(boolean blockEnabled) {
        this.blockEnabled = blockEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean isListed(FirewallFrame.Service list, String number) {
        BlackListService service = (BlackListService) frame.getService2(list);
        return service != null && service.isNumberMarked(number, mask);
    }

    private boolean isContact(String number) {
        ContactsListFrame contacts = (ContactsListFrame) frame.getService2(FirewallFrame.Service.ContactsList);
        return contacts != null && contacts.isContact(number);
    }

    public boolean matches(String number) {
        boolean hidden = number == null || number.length() == 0;
        if (mode == 0) {
            return false;
        }
        if (mode == 1) {
            return true;
        }
        if (!hidden && (isListed(FirewallFrame.Service.WhiteList, number) || (enabled && isContact(number)))) {
            return false;
        }
        if (hidden) {
            return mode == 2 || mode == 4 || mode == 5 || blockEnabled;
        }
        return mode == 2 || mode == 4 || isListed(FirewallFrame.Service.BlackList, number);
    }
}
