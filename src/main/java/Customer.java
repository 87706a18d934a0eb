/*
 * One waiting customer: the constructor rolls patience, looks and an order of one or two products,
 * and registers a Placement in CoffeeShop.customerList. reduceOrderMeter slides the customer in
 * and moves it to state 1 when the meter reaches zero, after which tryPlaceOrder moves it to state
 * 2. update drains patience and, once pay sets state 3 or patience runs out into state 4, removes
 * the customer after a short delay. draw and drawBubble recompute the on-screen position each
 * frame and store it in screenX/screenY, which addPatience uses to spawn coins.
 */
import javax.microedition.lcdui.Graphics;

public final class Customer
{
	public static final int INITIAL_PATIENCE = 1200000;
	public Placement queueEntry;
	public boolean hidden = false;
	public int serial = 0;
	public int slot = 0;
	public int line;
	public int[] orders;
	public int state;
	public int patience;
	public int stateTime;
	public int sprite;
	public int face;
	public boolean paid = false;
	public int orderMeter;
	public int xOffset;
	public int screenX;
	public int screenY;
	public int angerTimer = 0;

	public Customer(int line)
	{
		// The percentage is 85 to 94 because the masked value is non-negative, so patience starts
		// between 1020000 and 1128000.
		patience = 1200000 * (85 + (ParticleSystem.random.nextInt() & 0xFFFF) % 10) / 100;
		serial = CoffeeShop.nextSerial;
		CoffeeShop.nextSerial += 1;
		this.line = line;

		boolean flip = (ParticleSystem.random.nextInt() & 0x1) == 0;

		face = ((ParticleSystem.random.nextInt() & 0xFFFF) % 20);

		sprite = ((ParticleSystem.random.nextInt() & 0xFFFF) % 3);
		queueEntry = new Placement((ParticleSystem.random.nextInt() & 0xFFFF) % 7);
		queueEntry.unit = this;
		queueEntry.index = serial;
		CoffeeShop.customerList.addElement(queueEntry);
		if (flip)
		{
			sprite += 3;
		}
		// Difficulty grows with level and elapsed time; the +1 and the cap leave one or two items.
		// For example, level 0 at tick 0 gives at most 2399/2500 = 0, so one item, while level 3
		// already gives 3000/2500 = 1, so two items.
		int itemcount = (1000 * CoffeeShop.levelIndex + CoffeeShop.elapsedTicks * (CoffeeShop.levelIndex + 5) / 1000 +
				(ParticleSystem.random.nextInt() & 0xFFFFFFF) % 2400) / 2500;

		itemcount++;
		if (itemcount > 2)
		{
			itemcount = 2;
		}
		orders = new int[itemcount];
		for (int i = 0; i < itemcount; i++)
		{
			if ((ParticleSystem.random.nextInt() & 0x1) == 0)
			{
				orders[i] = 11 + (ParticleSystem.random.nextInt() & 0xFFFF) % 6; // pastries
				System.out.println("Customer Order PRODUCT_PASTRY1: " + orders[i]);
			}
			else
			{
				orders[i] = 2 + (ParticleSystem.random.nextInt() & 0xFFFF) % 6;  // coffees
				System.out.println("Customer Order PRODUCT_COFFEE2: " + orders[i]);
			}
			// pick again when the tray for this product is missing
			if (CoffeeShop.slots[6] == null && (orders[i] == 2 || orders[i] == 3))
			{
				i--;
			}
			else if (CoffeeShop.slots[9] == null && (orders[i] == 4 || orders[i] == 5))
			{
				i--;
			}
			else if (CoffeeShop.slots[11] == null && (orders[i] == 6 || orders[i] == 7))
			{
				i--;
			}
			else if (CoffeeShop.slots[4] == null && (orders[i] == 11 || orders[i] == 12))
			{
				i--;
			}
			else if (CoffeeShop.slots[7] == null && (orders[i] == 13 || orders[i] == 14))
			{
				i--;
			}
			else if (CoffeeShop.slots[10] == null && (orders[i] == 15 || orders[i] == 16))
			{
				i--;
			}
			else if (CoffeeShop.slots[10] == null && orders[i] == 4)
			{
				i--;
			}
			else if (CoffeeShop.slots[10] == null && orders[i] == 7)
			{
				i--;
			}
			else if (CoffeeShop.slots[7] == null && orders[i] == 3)
			{
				i--;
			}
		}
		queueEntry.tray = orders;
		// The meter starts near its maximum so the customer is drawn offset from the counter;
		// reduceOrderMeter brings it down to zero.
		orderMeter = 32767;
		xOffset = (ParticleSystem.random.nextInt() % 32767);
		state = 0;
	}

	/**
	 * Succeeds only once the meter is zero and the customer is in state 1, so a second call
	 * returns false.
	 */
	public final boolean tryPlaceOrder()
	{
		if (orderMeter != 0)
		{
			return false;
		}
		switch (state)
		{
			default:
				break;
			case 1:
				queueEntry.tray = orders;
				System.out.println("Customer placed order at line: " + line);
				state = 2;
				// The bonus shrinks the longer the customer waited in state 1: at stateTime 0 it
				// is 300000, at 10000 it is 150000, and past 20000 it is negative, which
				// addPatience ignores.
				addPatience((int) ((20000 - stateTime) * (long) INITIAL_PATIENCE / 20000L / 4L));
				stateTime = 0;
				return true;
		}
		return false;
	}

	public final void advance()
	{
		addPatience((int) ((20000 - stateTime) * (long) INITIAL_PATIENCE / 20000L / 4L));
	}

	private void addPatience(int pat)
	{
		// Patience is capped at INITIAL_PATIENCE, and the coin count grows with the gain: 300000
		// gives 1 + 1500000/1200000 = 2 coins.
		if (pat <= 0)
		{
			return;
		}
		patience += pat;
		if (patience > INITIAL_PATIENCE)
		{
			patience = INITIAL_PATIENCE;
		}
		CoffeeShop.coinEffects.spawn(1 + 5 * pat / INITIAL_PATIENCE, screenX, screenY, 20000, 20000, 0, 0, 0, 0, 2000, 500, 1, 0, 0);
	}

	public final void pay()
	{
		if (paid)
		{
			return;
		}
		// Pays 3 per item plus up to about 1.125 per item scaled by remaining patience: full
		// patience with 2 items pays 6 + 2 = 8, and half patience with 1 item pays 3 + 0.
		int patienceMoney = patience * orders.length * 9 / 8 / INITIAL_PATIENCE;
		int normalPrice = orders.length * 3;
		CoffeeShop.addEarnings(normalPrice + patienceMoney);
		paid = true;
		stateTime = 0;
		state = 3;
		CoffeeShop.totalServed += 1;
	}

	public final void update(long dt)
	{
		stateTime = (int) (stateTime + dt);
		if ((state != 4) && (state != 3) && (stateTime > 5000))
		{
			// Drain starts only after a grace of 5000 in the current state and speeds up with
			// level and elapsed time. Upgrade 3 slows it. At level 0, upgrade 0 and tick 0 it is
			// dt*11/4.
			patience -= dt * (11 + CoffeeShop.levelIndex * 2 - CoffeeShop.upgradeLevels[3] * 3) * (CoffeeShop.elapsedTicks + 9 * 60 * 1000) / 2160000;
			if (patience <= 0)
			{
				patience = 0;
				stateTime = 0;
				state = 4;
				System.out.println("Customer STATE_LEAVING_MAD");
				CoffeeShop.trailEffects.spawn(4, queueEntry.row, queueEntry.col, 5000, 5000, 0, -2000, 5000, 3000, 1000, 300, 0, 5, 0);
			}
		}
		// Departing customers linger for 1000 minus 100 per level before being removed.
		if (((state == 3) || (state == 4)) && (stateTime > 1000 - CoffeeShop.levelIndex * 100))
		{
			System.out.println("Customer leaving with order");
			CoffeeShop.removeCustomer(this);
			for (int j = 0; j < CoffeeShop.customerList.size(); j++)
			{
				Placement placement;
				if ((placement = (Placement) CoffeeShop.customerList.elementAt(j)).unit == this)
				{
					// Resets the tray slot the customer was assigned to, if that slot exists.
					if (CoffeeShop.slots[placement.unit.slot] != null)
					{
						CoffeeShop.slots[placement.unit.slot].target = 0;
						CoffeeShop.slots[placement.unit.slot].target = 0;
						CoffeeShop.slots[placement.unit.slot].phase = 0;
						CoffeeShop.slots[placement.unit.slot].count = 0;
					}
					System.out.println("Removed!");
					CoffeeShop.customerList.removeElementAt(j);

					break;
				}
			}
			if (state == 4)
			{
				CoffeeShop.dayLost += 1;
				CoffeeShop.totalLost += 1;
			}
			// Removes the entry again in case the search loop above did not find it.
			CoffeeShop.customerList.removeElement(queueEntry);
		}
		if (patience < 10 * INITIAL_PATIENCE / 100)
		{
			angerTimer = (int) (angerTimer + dt);
			// Anger marks spawn faster as patience falls below 10%: every 1500 at 120000 and every
			// 500 at zero.
			int period = 500 + patience * 10000 / INITIAL_PATIENCE;
			if (angerTimer > period)
			{
				angerTimer -= period;
				System.out.println("Customer anger");
				CoffeeShop.trailEffects.spawn(1, queueEntry.row, queueEntry.col, 5000, 5000, 0, -2000, 5000, 3000, 1000, 300, 0, 5, 0);
			}
		}
	}

	public final void reduceOrderMeter(int value, int min)
	{
		int orderMeter_ = orderMeter;
		orderMeter -= value;
		if (orderMeter < 0)
		{
			orderMeter = 0;
		}
		if (orderMeter < min)
		{
			orderMeter = min;
		}
		if ((orderMeter_ != 0) && (orderMeter == 0))
		{
			state = 1;
			stateTime = 0;
		}
	}

	public final void draw(Graphics g, int x, int y)
	{
		// The *240/240 pair cancels, so the random xOffset shifts the customer by at most 4 pixels
		// either way.
		int _x = x + xOffset * 10 * 240 / 240 / 65535;

		x = _x - orderMeter * (50 + line * 15) * 240 / 240 / 65535;
		y -= orderMeter * 300 / 320 * 400 / 65535;
		screenX = x;
		screenY = (y - 40);
		if (!hidden)
		{
			g.drawImage(CoffeeShop.shadowImage, x, y, 3);
		}
		if ((state == 3) || (state == 4))
		{
			y += 40 * ParticleSystem.sinTable[stateTime & 0xFF] / 1536;
		}
		if ((orderMeter != 0) && (!hidden))
		{
			g.setClip(x - 40, y - 10, 40, 40);
			g.clipRect(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
			// While walking in, the left and right halves bob on sine phases 128 apart in the
			// 256-entry table, and the top band is drawn still.
			g.drawImage(CoffeeShop.imgCust1[sprite], x, y - 40 * (256 + ParticleSystem.sinTable[orderMeter / 8 & 0xFF]) / 4000, 0x20 | 0x1);
			g.setClip(x, y - 10, 40, 40);
			g.clipRect(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
			g.drawImage(CoffeeShop.imgCust1[sprite], x, y - 40 * (256 + ParticleSystem.sinTable[orderMeter / 8 + 128 & 0xFF]) / 4000, 0x20 | 0x1);
			g.setClip(x - 40, y - 10 - 40, 80, 40);
			g.clipRect(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
			g.drawImage(CoffeeShop.imgCust1[sprite], x, y, 0x20 | 0x1);
			g.setClip(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
		}
		else if (!hidden)
		{
			g.setClip(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
			g.drawImage(CoffeeShop.imgCust1[sprite], x, y, 0x20 | 0x1);
		}
		int h = CoffeeShop.imgCust1[sprite].getHeight();
		int h2 = CoffeeShop.imgCust2[0].getHeight();
		if (!hidden)
		{
			// The patience image index is 0 to 2: full patience gives 2800000/1200000 = 2, and
			// below 3/7 it gives 0.
			g.drawImage(CoffeeShop.imgCust2[(7 * patience / 3) / INITIAL_PATIENCE], x, y - h - h2, 16 | 1);
			g.drawImage(CoffeeShop.imgCust3[face], x + 0, y - h - h2 + 0, 16 | 1);
		}
		g.setClip(0, 0, BaristaCanvas.viewWidth, BaristaCanvas.viewHeight);
		if (orderMeter != 0)
		{
			g.drawImage(CoffeeShop.imgMarks[queueEntry.mark], x, y - CoffeeShop.imgCust1[sprite].getHeight() / 2, 0x20 | 0x1);
		}
	}

	public final void drawBubble(Graphics g, int x, int y)
	{
		// Repeats draw's position math so the bubble follows the customer and screenX/screenY stay
		// current.
		int _x = x + xOffset * 10 * 240 / 240 / 65535;
		x = _x - orderMeter * (50 + line * 15) * 240 / 240 / 65535;
		y -= orderMeter * 300 / 320 * 400 / 65535;
		screenX = x;
		screenY = (y - 40);
		int h = CoffeeShop.imgCust1[sprite].getHeight();
		int h2 = CoffeeShop.imgCust2[0].getHeight();
		// Below 30% patience, cycles four effect frames every 200 ticks, with a sine bob offset
		// per customer by xOffset.
		if (patience < 30 * INITIAL_PATIENCE / 100)
		{
			g.drawImage(CoffeeShop.imgFx2[CoffeeShop.elapsedTicks / 200 & 0x3],
					x, y - h - h2 * 3 / 4 + 40 * ParticleSystem.sinTable[CoffeeShop.elapsedTicks / 16 + xOffset & 0xFF] / 2048, 0x20 | 0x1);
		}
	}
}
