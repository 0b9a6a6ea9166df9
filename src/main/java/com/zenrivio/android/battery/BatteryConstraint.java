/*
 * Immutable, serializable value describing a battery condition, created only through the nested
 * Builder and compared by its charging flag and required level. The Builder starts with no
 * charging requirement and level 0, and only the charging flag has a setter, so every built
 * instance carries requiredLevel 0.
 */
package com.zenrivio.android.battery;

import java.io.Serializable;

public final class BatteryConstraint implements Serializable
{
	/**
	 * Fixed so that serialized constraints stay readable while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 7601349358561235690L;


	public static final class Builder
	{
	    private boolean requiresCharging;
        private int requiredLevel;


	    public Builder()
	    {
	        requiresCharging	= false;
	        requiredLevel		= 0;
	    }

	    public Builder setRequiresCharging(boolean requiresCharging)
	    {
	        this.requiresCharging	= requiresCharging;
	        return this;
	    }

	    public BatteryConstraint build()
	    {
	        return new BatteryConstraint(requiresCharging, requiredLevel);
	    }
	}


    /**
     * Package-private so other classes in the battery package can read the fields without getters.
     */
    final boolean requiresCharging;
    final int requiredLevel;


    private BatteryConstraint(boolean requiresCharging, int requiredLevel)
    {
        this.requiresCharging	= requiresCharging;
        this.requiredLevel		= requiredLevel;
    }

    @Override
    public boolean equals(Object obj)
	{
		boolean	rc;

		if(this == obj)
		{
			rc	= true;
		}
		else if((obj != null) && (obj instanceof BatteryConstraint))
		{
			BatteryConstraint	that	= (BatteryConstraint)obj;
			// Two constraints are equal only when both the charging flag and the level match.
			rc	= !((requiresCharging != that.requiresCharging) || (requiredLevel != that.requiredLevel));
		}
		else
		{
			rc	= false;
		}

		return rc;
	}

	@Override
	public int hashCode()
	{
	    // The sign of the level carries the charging flag: level 5 hashes to 5 when charging and
	    // to -5 when not. At level 0 both cases hash to 0, which is still consistent with equals.
	    return requiresCharging ? requiredLevel : -requiredLevel;
	}

	@Override
	public String toString()
	{
		StringBuilder	sb	= new StringBuilder();

		sb.append("BatteryConstraint { requiresCharging = ");
		sb.append(requiresCharging);
		sb.append(", requiredLevel = ");
		sb.append(requiredLevel);
		sb.append(" }");

		return sb.toString();
	}
}
