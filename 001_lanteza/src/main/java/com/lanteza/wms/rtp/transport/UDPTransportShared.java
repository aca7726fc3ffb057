/*
 * Routes UDP binds either to a UDPPortSharingManager or to one lazily created underlying
 * transport. Incoming binds on ports that are not auto-assigned go to the sharing manager;
 * everything else goes to the transport, which is multicast or MINA unicast depending on the
 * multicast flag. Each bound address is recorded with the side that took it, so unbind and
 * unbindAll send the release to that same side. init must run before bind, since bind queries the
 * sharing manager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Records per address whether the bind went to the sharing manager (shared) or to the
	 * underlying transport.
	 */
	class AddressHolder
	{
		InetSocketAddress address = null;
		boolean shared = false;
		
		AddressHolder(InetSocketAddress addr, boolean shared)
		{
			this.address = addr;
			this.shared = shared;
		}
	}
	
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	
	private IUDPTransport transport = null;
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	
	/**
	 * Guards both transport creation and addressHolders; getTransport takes this monitor again
	 * when called from bind or unbind, which Java's reentrant monitors allow.
	 */
	private Object transportLock = new Object();
	
	public void init(UDPPortSharingManager manager, boolean multicast)
	{
		this.portSharingManager = manager;
		this.multicast = multicast;
	}
	
	private final IUDPTransport getTransport()
	{
		IUDPTransport dtransport = null;
		
		synchronized(this.transportLock)
		{
			// The transport is created only once, so changing the multicast flag afterwards does
			// not replace it.
			if(this.transport == null)
			{
				if(this.multicast)
					this.transport = new RTPMulticastTransport();
				else
					this.transport = new RTPUDPTransportMina();

				// The new transport is set up from this object through copyContext before it is
				// handed out.
				this.transport.copyContext(this);
			}
			
			dtransport = this.transport;
		}
		
		return dtransport;
		
	}
	

	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig rtpUDPDatagramConfig,IUDPMessageHandler handler, String inBindAddress, int inPort,String outBindAddress, int outPort, int direction)
	{
		InetSocketAddress address = null;
		if(inBindAddress==null)
			address = new InetSocketAddress(inPort);
		else
			address = new InetSocketAddress(inBindAddress, inPort);

		// Example: direction 1 on a port that is not auto-assigned is shared; direction 1 on an
		// auto-assigned port, or any other direction, goes to the underlying transport.
		boolean shared = ((direction == 1) && !this.portSharingManager.isPortAutoAssigned(inPort));
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.insert("", 199 / 57)+this.getLoggingContextStr()+FileChunk.split(34 + 29, "")+inPort+Base64.insert("", 13 * 47)+(direction == 1)+FileChunk.split(47 * 23, "")+this.portSharingManager.isPortAutoAssigned(inPort)+FileChunk.split(27 * 25, "")+shared);
		
		IUDPTransport trans = null;
		
		synchronized(this.transportLock)
		{
			if(!shared)
				trans = this.getTransport();
			// Binding the same address again overwrites the earlier holder, so only the latest
			// routing decision is kept.
			this.addressHolders.put(address,new AddressHolder(address,shared));
		}
		
		Executor executor = this.getExecutor();
		
		// The underlying transport's result is ignored; the requested address is returned, which
		// is also the key unbind looks up here.
		if(trans != null)
			trans.bind(rtpUDPDatagramConfig,handler,inBindAddress,inPort, outBindAddress,outPort,direction);
		else
			this.portSharingManager.bind(this, address, handler, executor, rtpUDPDatagramConfig);
		
		return address;
	}
	
	protected void unbind(AddressHolder addresHolder,IUDPTransport trans)
	{
		if(addresHolder != null)
		{
			// Non-shared addresses are released on the transport, and shared ones are released on
			// the sharing manager with this object as owner.
			if(!addresHolder.shared)
			{
				trans.unbind(addresHolder.address);
			}
			else
			{
				this.portSharingManager.unbind(this, addresHolder.address);
			}
		}
	}
	
	@Override
	public void unbind(InetSocketAddress address)
	{
		IUDPTransport trans = null;
		AddressHolder addresHolder = null;
				
		synchronized(this.transportLock)
		{
			// The holder is removed under the lock, and the transport is fetched only when the
			// address was not shared.
			addresHolder = this.addressHolders.remove(address);
			if(addresHolder != null && !addresHolder.shared)
			{
				trans = this.getTransport();
			}
		}
		
		this.unbind(addresHolder,trans);
	}

	@Override
	public void unbindAll()
	{
		List<AddressHolder> toRemoveAddresses = new ArrayList<AddressHolder>();
		IUDPTransport trans = null;
		synchronized(this.transportLock)
		{
			for(AddressHolder addressHolder : this.addressHolders.values())
			{
				if(addressHolder != null)
				{
					
					// trans is set if any holder is non-shared; shared holders never use it.
					if(!addressHolder.shared)
						trans = this.getTransport();
					
					toRemoveAddresses.add(addressHolder);
				}
			}
			// The map is cleared under the lock, and the actual unbinding happens outside it.
			this.addressHolders.clear();
		}
		
		for(AddressHolder addressHolder : toRemoveAddresses)
		{
			this.unbind(addressHolder,trans);
		}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Only takes effect if set before the first getTransport call creates the transport.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
