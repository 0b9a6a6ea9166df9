package com.zenrivio.csp.internal.base;

/** Base class that takes care of module and component naming requirements */
public class BaseComponent {
	protected String moduleName;
	protected String componentName;
	protected BaseComponent parent;

	/** default constructor sets an empty module name and the default component name */
	public BaseComponent() {
		// An empty module name lets getEffectiveModuleName fall through to a parent's name.
		moduleName = "";
		componentName = "unknown";
		parent = null;
	}

	/** null values fall back to an empty module name and the default component name */
	public BaseComponent(String module, String component) {
		if (module == null)
			moduleName = "";
		else
			moduleName = module;

		if (component == null)
			componentName = "unknown";
		else
			componentName = component;

		parent = null;
	}

	/** this lets the parent pass its own information to its child objects. child can then optionally use it */
	public void setParent(BaseComponent p) {
		parent = p;
		if(p != null) {
			componentName = p.getComponentName();
		}
	}

	public void setModuleName(String module) {
		moduleName = module;
	}

	public void setComponentName(String component) {
		componentName = component;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getComponentName() {
		return componentName;
	}
	
	/**
	 * Prefers the parent's module name, falling back to this one when there is no parent or its
	 * name is null or empty.
	 */
	public String getEffectiveModuleName()
	{
		String effectiveModuleName = null;
		
		if(parent != null)
		{
			effectiveModuleName = parent.getModuleName();
		}
		
		if(effectiveModuleName==null || effectiveModuleName.isEmpty())
		{
			return moduleName;
		}
		
		return effectiveModuleName;
	}

}
