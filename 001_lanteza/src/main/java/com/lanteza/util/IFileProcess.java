/*
 * Callback interface that hands files one at a time to onFile.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	public void onFile(File file);
}
