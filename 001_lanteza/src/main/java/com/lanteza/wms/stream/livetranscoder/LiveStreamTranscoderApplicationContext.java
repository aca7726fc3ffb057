/*
 * Holds the transcoder settings of one application instance, which the constructor stores: a
 * template name and the template and profile directories, each an empty string until set.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Transcoder settings of an application instance: the template to load and where the
 * templates and profiles are.
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Empty strings rather than null are the defaults, so callers can test length without a null
	 * check.
	 */
	private String templateName = "";
	private String templateDir = "";
	private String profileDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
