/*
 * Holds the point geometry for one set of level fields and reveals it gradually. queueField places
 * entries in a FIFO. Each draw moves queued entries into the position, colour and (with VBOs)
 * interleaved buffers, raises the target to the buffer's count, moves the drawn point count toward
 * that target, and then draws that many points. removeField rebuilds by clearing everything and
 * re-queuing the surviving entries, which the following draws add back in bulk.
 */
package com.pelmera.game;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import com.pelmera.tools.LogOutput;
import com.pelmera.tools.Logger;
import com.pelmera.tools.PhoneAbilities;
import com.pelmera.tools.Point;
import com.pelmera.tools.SproxelManager;
import com.pelmera.tools.SproxelSettings;
import com.pelmera.tools.StopWatch;
import com.pelmera.tools.VertexBuffer;

public class LevelGeometryStorage
{

	// ===========
	// *** GL ***
	// ===========
	private boolean					m_UseVBOs					= true;

	// ================
	// *** GLOBALS ***
	// ================
	private LogOutput				logger						= null;
	private PhoneAbilities			gfxCaps						= null;
	private SproxelManager			geometryFactory				= null;

	// =================
	// *** MEMBERS ***
	// =================
	private VertexBuffer			m_Sproxels_Buffer			= new VertexBuffer(25000, 3);

	private VertexBuffer			m_Sproxels_ColorBuffer		= new VertexBuffer(25000, 4);

	/**
	 * Seven floats per point, three for position and then four for colour, which match the 28-byte
	 * stride and the 12-byte colour offset used when drawing.
	 */
	private VertexBuffer			m_Sproxels_InterleavedBuffer	= new VertexBuffer(25000, 7);

	private int						m_Sproxel_VBOid				= 0;
	/**
	 * Set by every added field and by markDirty, and cleared once setupVbos has tried an upload.
	 */
	private boolean					m_VBONeedsUpload			= true;
	// drawn vertex count, advanced each frame...
	private int						m_IncorrectFields_DrawCount	= 0;
	// ... up to...
	private int						m_IncorrectFields_TargetCount	= 0;
	private Vector<FieldEntry>		m_IncorrectFields_FIFO		= new Vector<FieldEntry>();
	private Vector<FieldEntry>		m_DrawnFields				= new Vector<FieldEntry>();

	private boolean					m_Changed					= false;	// reset each frame
	// spawning from center...
	private float					m_OffX						= 0.0f;
	private float					m_OffY						= 0.0f;
	/**
	 * When true, a removal during the idle default state also restarts the reveal from zero
	 * points.
	 */
	private boolean					m_ResetOnRemove				= false;
	// after a removal, queued fields are added in bulk
	private boolean					m_CachingEvent				= false;

	private StopWatch				stopWatch					= new StopWatch();

	public LevelGeometryStorage(LogOutput logger, PhoneAbilities gfxCaps, SproxelManager geometryFactory, float px,
			float py, boolean resetOnRemove)
	{
		this.logger = logger;
		this.gfxCaps = gfxCaps;
		this.geometryFactory = geometryFactory;
		m_OffX = px;
		m_OffY = py;
		m_ResetOnRemove = resetOnRemove;
		clearBuffers();
	}

	// ---------------------
	// *** PRIVATE FUNCS ***
	// ---------------------
	private void addField(FieldEntry fe)
	{
		// Decorative fields pass 0.1 to the geometry builder instead of 0.0. After every append
		// the target becomes the whole buffer, so the reveal aims at everything added so far.
		float deco = 0.0f;
		if (fe.deco == true)
		{
			deco = 0.1f;
		}
		m_DrawnFields.add(fe);
		m_Sproxels_Buffer.append(geometryFactory.getPositions(fe.text, fe.x - m_OffX,
				fe.y - m_OffY, deco, fe.mode, fe.scaleX, fe.scaleY, 1.0f));
		m_Sproxels_ColorBuffer.append(geometryFactory.getBuffer(fe.text));
		// check if using vbo
		if (m_UseVBOs)
		{
			m_Sproxels_InterleavedBuffer.append(geometryFactory.getVertexData(fe.text, fe.x - m_OffX,
					fe.y - m_OffY, deco, fe.mode, fe.scaleX, fe.scaleY, 1.0f));
			m_VBONeedsUpload = true;
		}
		// set target draw count until next field set
		m_IncorrectFields_TargetCount = m_Sproxels_Buffer.count;
		if (fe.isCorrect == true)
		{
			logger.log(3, "LevelGeometryStorage.addNewField() CORRECT " + fe.x + ", " + fe.y +
					". target draw count: " + m_IncorrectFields_TargetCount + ((fe.deco) ? " DECO" : ""));
		}
		else
		{
			logger.log(2, "LevelGeometryStorage.addNewField() INcorrect " + fe.x + ", " + fe.y +
					". target draw count: " + m_IncorrectFields_TargetCount);
		}
	}

	private void setupVbos(GL10 gl)
	{
		try
		{
			// Once the capability check fails, VBOs stay off for this instance, and draw falls
			// back to the direct path in the same frame.
			m_UseVBOs = m_UseVBOs && gfxCaps.isSupported(3);
			if (m_UseVBOs)
			{
				GL11 gl11 = (GL11) gl;
				if (m_Sproxel_VBOid == 0)
				{
					int[] buffer = new int[1];
					gl11.glGenBuffers(1, buffer, 0);
					m_Sproxel_VBOid = buffer[0];
				}
				if (m_VBONeedsUpload)
				{
					int bytesize = m_Sproxels_InterleavedBuffer.getSizeInBytes();
					// An empty interleaved buffer is not uploaded, but the flag is still cleared,
					// so the next upload waits for another added field or for markDirty.
					if (bytesize > 0)
					{
						gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, m_Sproxel_VBOid);
						gl11.glBufferData(GL11.GL_ARRAY_BUFFER, bytesize, m_Sproxels_InterleavedBuffer.buffer,
								GL11.GL_DYNAMIC_DRAW);
						GameView.checkGlError(gl, "LevelGeometrySotrage.setupVBOs() - VBOneedsUpload" + " bytesize: " +
								m_Sproxels_InterleavedBuffer.getSizeInBytes() + " buffer: " +
								m_Sproxels_InterleavedBuffer.buffer.toString());
					}
					else
					{
						logger.log(2,
								"WARNING: LevelGeometry.setupVBOs() tried to upload m_IncorrectFields_InterleavedBuffer VBO but size seems empty!");
					}
					m_VBONeedsUpload = false;
				}
			}
			else
			{
				logger.log(2, "LevelGeometry.setupVBOs() not using VBOs.");
			}
		}
		catch (Exception e)
		{
			new Logger("LevelGeometry::setupVBO()", "Exception", e);
		}
	}

	private void clearBuffers()
	{
		m_Sproxels_Buffer.clear();
		m_Sproxels_ColorBuffer.clear();
		m_Sproxels_InterleavedBuffer.clear();
	}

	// ---------------------
	// *** PUBLIC FUNCS ***
	// ---------------------
	public int getDrawCount()
	{
		return m_IncorrectFields_DrawCount;
	}

	public synchronized void removeField(int x, int y)
	{
		// Nothing changes unless some drawn entry sits at x, y. In that case every entry at that
		// cell is dropped, and the rest are appended to the queue behind any fields already
		// waiting.
		boolean removed = false;
		int size = m_DrawnFields.size();
		for (int i = 0; i < size; i++)
		{
			FieldEntry fe = m_DrawnFields.elementAt(i);
			if (fe.check(x, y))
			{
				removed = true;
				break;// break from forLoop
			}
		}
		if (removed)
		{
			// re-queue each drawn entry that is NOT at x/y, then rebuild
			for (int i = 0; i < size; i++)
			{
				FieldEntry fe = m_DrawnFields.elementAt(i);
				if (!fe.check(x, y))
				{
					m_IncorrectFields_FIFO.add(fe);
				}
			}
			if (m_ResetOnRemove)
			{
				// Otherwise the drawn count is kept, and draw snaps it to the rebuilt target while
				// the bulk re-add runs.
				if (GameView.defaultState == GameView.stateIdle)
				{
					m_IncorrectFields_DrawCount = 0;
				}
			}
			m_IncorrectFields_TargetCount = 0;
			m_DrawnFields.clear();
			clearBuffers();
			m_Changed = true;
			m_CachingEvent = true;
			GameView.logger.log(2, "LevelGeometryStorage.removeField_reconstructing() " + "x:" + x +
					", y:" + y);
		}
	}

	public void queueField(int x, int y, boolean correct, boolean deco, SproxelSettings setting)
	{
		// Tags shorter than three characters are ignored without any signal to the caller.
		if (setting.tag.length() >= 3)
		{
			m_IncorrectFields_FIFO.add(new FieldEntry(x, y, setting.tag, setting.mode, setting.scaleX, setting.scaleY,
					correct, deco));
			m_Changed = true;
		}
	}

	public synchronized boolean draw(GL10 gl, int MINADVANCE, int LARGE_DIVISOR)
	{
		m_Changed = false;
		stopWatch.reset();
		// Outside a rebuild, one field is added per frame. During a rebuild, fields keep being
		// added until the queue empties or more than 500 ms have passed; the time is checked after
		// each add, so at least one field goes in.
		while (m_IncorrectFields_FIFO.size() > 0)
		{// add one field to buffer...
			addField(m_IncorrectFields_FIFO.elementAt(0));
			m_IncorrectFields_FIFO.remove(0);
			m_Changed = true;
			if (m_CachingEvent)
			{
				if (stopWatch.elapsedMillis() > 500) // time in milliseconds
				{
					break;
				}
			}
			else
			{
				break;
			}
		}// ... end while
		if (m_IncorrectFields_FIFO.size() <= 0)
		{
			m_CachingEvent = false;
		}
		if (m_IncorrectFields_DrawCount < m_IncorrectFields_TargetCount)
		{
			// Growth is the larger of a share of the remaining points and MINADVANCE: with 200
			// left and a divisor of 8 it is 25, but with 40 left the share is only 5, so 9 is
			// used.
			int diff = m_IncorrectFields_TargetCount - m_IncorrectFields_DrawCount;
			int divInit = diff / LARGE_DIVISOR;
			int advance = ((divInit >= MINADVANCE) ? divInit : MINADVANCE);
			m_IncorrectFields_DrawCount += advance;
			m_Changed = true;
		}
		// Overshoot is cut back to the target. During a rebuild the count jumps straight to the
		// target, so restored fields appear without growing again.
		if ((m_IncorrectFields_DrawCount > m_IncorrectFields_TargetCount) || (m_CachingEvent))
		{
			m_IncorrectFields_DrawCount = m_IncorrectFields_TargetCount;
		}
		// upload vbos if needed
		if (m_VBONeedsUpload && m_UseVBOs)
		{
			setupVbos(gl);
		}
		// show partial level
		if (m_UseVBOs)
		{ // use most efficient
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, m_Sproxel_VBOid);
			// With a buffer bound, these pointers are byte offsets into the VBO. Unbinding
			// afterwards keeps the direct path's client arrays from being read as offsets.
			gl11.glVertexPointer(3, GL11.GL_FLOAT, 28, 0);
			gl11.glColorPointer(4, GL11.GL_FLOAT, 28, 12);
			gl11.glDrawArrays(GL10.GL_POINTS, 0, m_IncorrectFields_DrawCount);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		}
		else
		{ // use direct mode
			gl.glVertexPointer(3, GL11.GL_FLOAT, 0, m_Sproxels_Buffer.buffer);
			gl.glColorPointer(4, GL11.GL_FLOAT, 0, m_Sproxels_ColorBuffer.buffer);
			gl.glDrawArrays(GL10.GL_POINTS, 0, m_IncorrectFields_DrawCount);
		}
		return m_Changed;
	}

	public boolean isFullyDrawn()
	{
		// A storage that has never had anything added counts as fully drawn, since both counts are
		// zero.
		return (m_IncorrectFields_FIFO.size() == 0 && m_IncorrectFields_DrawCount >= m_IncorrectFields_TargetCount);
	}

	public boolean hasChanged()
	{
		return m_Changed;
	}

	/**
	 * trigger vbo array update
	 */
	public void markDirty()
	{
		m_VBONeedsUpload = true;
	}

	public Point getFirstFieldPosition()
	{
		// Returns the oldest drawn entry's cell, or null when nothing is drawn, which includes the
		// time right after a removal until draw re-adds fields.
		return ((m_DrawnFields.size() > 0) ? new Point(m_DrawnFields.elementAt(0).x,
				m_DrawnFields.elementAt(0).y) : null);
	}

	public void syncDrawCount()
	{
		// Skips the reveal, so the next draw shows every added point.
		m_IncorrectFields_DrawCount = m_IncorrectFields_TargetCount;
	}

}
