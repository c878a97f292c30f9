/*
 * Fills the browser tree with one node per transaction that the memory manager reports, each node
 * holding one child per object reference of that transaction. load walks the transaction list and
 * labels each node with its engine, environment and transaction ids. It attaches each node to the
 * model's root and sets the node's instance count to its number of references. The other Loader
 * methods do nothing here, and the nested TransactionEntry gives each node a sort key ordered by
 * engine, then transaction id.
 */
package com.torrofen.monitor;

class TransactionLoader implements Loader
{
	TransactionLoader(final Monitor monitor, final BrowserTreeModel model)
	{
		m_monitor = monitor;
		m_model = model;
	}
	
	public void load()
	{
		final MemoryManager memoryManager = m_monitor.getMemoryManager();
		// A DecodeException from any step ends the whole load; transaction nodes already attached
		// to the root stay in the tree.
		try
		{
			for (MemoryManager.TransactionInfo transaction : memoryManager.getTransactions())
			{
				final TransactionEntry transactionEntry =
					new TransactionEntry(transaction.engineInstance, transaction.tranId);
				// For engine 2, environment 5 and transaction 9 the label reads "Engine 2
				// transaction 5:9".
				final String text = "Engine " +
					transaction.engineInstance + 
					" transaction " + transaction.envId +
					":" + transaction.tranId;
				final TypeNode transactionNode = new TypeNode(m_monitor, transactionEntry, text,
					transaction.envOffset);
				// Every transaction node goes directly under the root, so transactions form a flat
				// list.
				final BrowserNode root = (BrowserNode) m_model.getRoot();
				root.add(transactionNode);
				final Address[] objrefs = transaction.objrefs;
				// The count decides TypeNode.isLeaf, so a transaction with no references shows as
				// a leaf.
				transactionNode.setNumInstances(objrefs.length);
				for (Address objref : objrefs)
				{
					transactionNode.add(new AddressNode(m_monitor, objref));
				}
			}
		}
		catch (DecodeException e)
		{
		}
	}
	
	public void nodeOpened(final BrowserNode node, final int row)
	{
	}
	
	/**
	 * Sort key for a transaction node, printed as "engine,id".
	 */
	private static class TransactionEntry implements Comparable<TransactionEntry>
	{
		private TransactionEntry(final long engineInstance, final long tranId)
		{
			m_identifier = tranId;
			m_engine = engineInstance;
		}
		
		public String toString()
		{
			return m_engine + "," + m_identifier;
		}
		
		/**
		 * The engine decides first and the transaction id breaks ties, so (1,9) sorts before
		 * (2,3), and (2,3) before (2,4).
		 */
		public int compareTo(TransactionEntry transactionEntry)
		{
			if (m_engine == transactionEntry.getEngineInstance())
			{
				if (m_identifier == transactionEntry.getTranId())
				{
					return 0;
				}
				else if (m_identifier < transactionEntry.getTranId())
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
			else
			{
				if (m_engine < transactionEntry.getEngineInstance())
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
		}
		
		private long getEngineInstance()
		{
			return m_engine;
		}

		private long getTranId()
		{
			return m_identifier;
		}

		private final long m_engine;
		private final long m_identifier;
	}
	
	public void setShowUnallocatedTypes(boolean showUnallocatedTypes)
	{
	}

	public void setShowGeneratedTypes(boolean showGeneratedTypes)
	{
	}

	public void setShowIDLosTypes(boolean showIDLosTypes)
	{
	}

	private final Monitor m_monitor;
	private final BrowserTreeModel m_model;
}
