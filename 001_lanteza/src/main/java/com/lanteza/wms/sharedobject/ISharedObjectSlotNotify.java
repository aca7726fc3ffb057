/*
 * Listener told which shared object a slot belongs to when that slot is set or deleted.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject so, ISharedObjectSlot slot);

	public void onSlotDelete(ISharedObject so, ISharedObjectSlot slot);
}
