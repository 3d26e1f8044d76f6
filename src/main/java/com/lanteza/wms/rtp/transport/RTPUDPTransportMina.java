/*
 * Binds RTP UDP endpoints through MINA and records each binding so it can be torn down later. bind
 * first claims the requested address via acquireSocketAddress under the socket lock. It then
 * either connects a datagram connector (direction 2) or binds a datagram acceptor, each fitted
 * with an executor filter and an RTPUDPHandler that feeds the caller's IUDPMessageHandler. The
 * resulting AcceptorHolder is stored in the handlers map under the requested address, which is
 * also what bind returns. unbind and unbindAll remove holders, release the address, unbind any
 * acceptor, clear the handler adapter and close its sessions.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Holds everything teardown needs for one binding; acceptor stays null for connector bindings,
	 * and bindAddress is the address actually used, which can differ from the map key after the
	 * wildcard fallback.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
		
	/**
	 * Keyed by the address bind returned, not the possibly substituted one; access is synchronized
	 * on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> handlers = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * Probes the address by opening and immediately closing a DatagramSocket; any exception while
	 * constructing the socket yields false.
	 */
	private boolean testBind(InetSocketAddress bindAddress)
	{
		boolean bRet = false;
		DatagramSocket socket = null;
		try
		{ 
			socket = new DatagramSocket(bindAddress);
			bRet = true;
		}
		catch (Exception e)
		{}
		
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e) {}
		
		return bRet;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localAddress, int localPort, String remoteAddress, int remotePort, int direction)
	{
		// Worked case: localAddress is given with localPort 5000 and testBind on it fails, so
		// bindAddress becomes the wildcard on 5000. origBindAddress, which is the map key and
		// return value, keeps the requested host and 5000, so callers must pass that returned
		// address to unbind.
		InetSocketAddress bindAddress = localAddress == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localAddress, localPort);
		InetSocketAddress origBindAddress = bindAddress;
				
		boolean bind = false;
		synchronized(this.getSocketLock())
		{
			// A false result means the address was not acquired; bind then returns null without
			// creating any MINA resources.
			bind = acquireSocketAddress(bindAddress);
			if (!bind)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn("RTPUDPTransport.bind["+loggingContextStr+"]: Address already in use: "+bindAddress.toString());
			}
			else
			{
				// fall back to the wildcard address if the local address cannot be bound
				if(localAddress != null && !testBind(bindAddress) )
					bindAddress = new InetSocketAddress(localPort);
			}
		}
		
		if (!bind)
			return null;
		
		// isHolderRecorded means the bind attempt ran to the point of recording a holder. If it
		// stays false, the claimed address is given back below.
		Executor executor = getExecutor();
		boolean isHolderRecorded = false;
		try
		{
			// Direction 2 takes the connector branch with an optional remote address; every other
			// value binds an acceptor.
			if(direction == 2)
			{
				InetSocketAddress remoteAddr = null;
				// With remotePort 0 or less, remoteAddr stays null and the connector is given no
				// remote address.
				if (remotePort > 0)	
					remoteAddr = remoteAddress == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteAddress, remotePort);

		        DatagramConnectorConfig dgConnectorConfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector udpTransportConnector = rtpContext.getUDPTransportManager().getNextConnector();
		        // MANUAL keeps MINA from adding its own thread pool, so handler callbacks are
		        // handed off through the ExecutorFilter built on getExecutor().
		        dgConnectorConfig.setThreadModel(ThreadModel.MANUAL);
		        dgConnectorConfig.getFilterChain().addLast("threadPool", new ExecutorFilter(new ExecutorExecutor(executor)));
		        dgConnectorConfig.setSessionRecycler(udpTransportConnector.getRecycler());
		        
		        
		        IoSessionConfig dgConnectorSessionConfig = dgConnectorConfig.getSessionConfig();
		        if (config != null && dgConnectorSessionConfig instanceof DatagramSessionConfig)
		        	config.configureSessionConfig( (DatagramSessionConfig)dgConnectorSessionConfig );
		        
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindAddress, rtpContext);
				DatagramConnector connector = udpTransportConnector.getConnector();
				boolean done = false;
				String error = "Cause unknown";
				try
				{
					// A failed connect is only logged; the holder is still recorded below, so the
					// address is released later by unbind or unbindAll rather than here.
					connector.connect(remoteAddr, bindAddress, handlerAdapter, dgConnectorConfig);
					done = true;
				}
				catch(Exception e)
				{
					error = e.toString();
				}
				if (!done)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn("RTPUDPTransport.bind["+loggingContextStr+"]: Failure to bind to address["+bindAddress.toString()+"]: "+error);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info("RTPUDPTransport.bind["+loggingContextStr+"]: in:"+bindAddress.toString()+" out:"+(remoteAddr == null ? "null" : remoteAddr.toString()));				
				}
				isHolderRecorded = true;
				
				AcceptorHolder tmpHolder = new AcceptorHolder(handlerAdapter, null, direction, bindAddress);
				synchronized (handlers)
				{
					handlers.put(origBindAddress,tmpHolder);
				}
			}
			else
			{		
		        DatagramAcceptorConfig dgAcceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor udpTransportAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();   		
		        dgAcceptorConfig.setThreadModel(ThreadModel.MANUAL);
		        dgAcceptorConfig.getFilterChain().addLast("threadPool", new ExecutorFilter(new ExecutorExecutor(executor)));
	        	// With disconnectOnUnbind false, acceptor.unbind leaves sessions open; unbind and
	        	// unbindAll close them through getActiveSessions instead.
	        	dgAcceptorConfig.setDisconnectOnUnbind(false);
		        dgAcceptorConfig.setSessionRecycler(udpTransportAcceptor.getRecycler());
		        
		        IoSessionConfig dgAcceptorSessionConfig = dgAcceptorConfig.getSessionConfig();
		        if (config != null && dgAcceptorSessionConfig instanceof DatagramSessionConfig)
		        	config.configureSessionConfig( (DatagramSessionConfig)dgAcceptorSessionConfig );
		       
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, bindAddress, rtpContext);
				DatagramAcceptor acceptor = udpTransportAcceptor.getAcceptor();
				boolean done = false;
				String error = "Cause unknown";
				try
				{
					acceptor.bind(bindAddress, handlerAdapter, dgAcceptorConfig);
					done = true;
				}
				catch(Exception e)
				{
					error = e.toString();
				}
				if (!done)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn("RTPUDPTransport.bind["+loggingContextStr+"]: Failure to bind to address["+bindAddress.toString()+"]: "+error);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info("RTPUDPTransport.bind["+loggingContextStr+"]: "+bindAddress.toString());				
				}
				isHolderRecorded = true;
				AcceptorHolder tmpHolder = new AcceptorHolder(handlerAdapter, acceptor, direction, bindAddress);
				synchronized (handlers)
				{
					handlers.put(origBindAddress,tmpHolder);
				}	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error("RTPUDPTransportMina.bind["+loggingContextStr+"]: "+e.toString());
			e.printStackTrace();
		}
		// The flag stays false only when an exception left the try before either put; the claimed
		// address is then released so it can be acquired again.
		if (!isHolderRecorded && origBindAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info("RTPUDPTransport.unbindBind["+loggingContextStr+"]: "+origBindAddress.toString());	
			releaseSocketAddress(origBindAddress);  	

		}
		
		return origBindAddress;
	}	

	public void unbindAll()
	{
		AcceptorHolder holder = null;
		
		try
		{ 	
			// Copying and clearing under the lock lets teardown, including session closes that
			// call back into the handler, run without holding the map lock.
			Map<InetSocketAddress, AcceptorHolder> copy = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(handlers)
			{
				copy.putAll(handlers);
				handlers.clear();
			}
			
			for(InetSocketAddress addr : copy.keySet())
			{
				holder = copy.get(addr);
				if(holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info("RTPUDPTransport.unbindAll["+loggingContextStr+"]: "+addr.toString());
					releaseSocketAddress(addr);
					// Failures are swallowed per holder, so one failing binding does not stop the
					// rest from being torn down.
					try
					{ 
						if (holder.acceptor != null)	
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();
						for (IoSession session : holder.handlerAdapter.getActiveSessions())
						{
							session.close();
						}
					}
					catch (Exception e) {}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error("RTPUDPTransportMina.unbindAll["+loggingContextStr+"]: "+e.toString());
			e.printStackTrace();
		}		
	}
	
	public void unbind(InetSocketAddress addr)
	{
		AcceptorHolder holder = null;
		try
		{ 
			
			synchronized (handlers)
			{
				// remove returns null for an unknown or already unbound address, which makes
				// repeat calls do nothing.
				holder = handlers.remove(addr);
			}
			if (holder != null)	
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info("RTPUDPTransport.unbind["+loggingContextStr+"]: "+addr.toString());
				releaseSocketAddress(addr);
				try
				{ 
					if (holder.acceptor != null)	
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
					for (IoSession session : holder.handlerAdapter.getActiveSessions())
					{
						session.close();
					}
				}
				catch (Exception e) {}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error("RTPUDPTransportMina.unbind["+loggingContextStr+"]: "+e.toString());
			e.printStackTrace();
		}
	}		
}
