/*
 * Simulates and draws a fixed pool of particles kept in parallel arrays, where a slot is live
 * while its life is above zero. spawn fills free slots with randomized 16.16 fixed-point position,
 * velocity, life, acceleration and frame values. update advances live slots by an elapsed time
 * using the motion rule chosen by mode, and render draws them with images chosen by type. update
 * clears active and sets it again only when it finds a live slot, so both methods return at once
 * once every slot has expired.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleSystem
{
	private int type, mode, count;
	/**
	 * Each array has count entries; index p in every array describes the same particle.
	 */
	private int[] posX, posY, velX, velY, accel, life, frame;

	public Image[] images;
	public boolean active = false;
	public static Random random = new Random();
	
	// Sine lookup table: 256 steps per full turn, amplitude scaled to 256
	public static int[] sinTable = {
		0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126,
		131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219,
		222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255,
		255, 255, 255, 255, 254, 254, 253, 252, 251, 249, 248, 246, 244, 243, 241, 238, 236, 234, 231, 228, 225,
		222, 219, 216, 212, 209, 205, 201, 197, 193, 189, 185, 181, 176, 171, 167, 162, 157, 152, 147, 142, 136,
		131, 126, 120, 115, 109, 103, 97, 92, 86, 80, 74, 68, 62, 56, 49, 43, 37, 31, 25, 18, 12, 6, -1, -7, -13,
		-19, -26, -32, -38, -44, -50, -57, -63, -69, -75, -81, -87, -93, -98, -104, -110, -116, -121, -127, -132,
		-137, -143, -148, -153, -158, -163, -168, -172, -177, -182, -186, -190, -194, -198, -202, -206, -210, -213,
		-217, -220, -223, -226, -229, -232, -235, -237, -239, -242, -244, -245, -247, -249, -250, -252, -253, -254,
		-255, -255, -256, -256, -256, -256, -256, -256, -256, -255, -255, -254, -253, -252, -250, -249, -247, -245,
		-244, -242, -239, -237, -235, -232, -229, -226, -223, -220, -217, -213, -210, -206, -202, -198, -194, -190,
		-186, -182, -177, -172, -168, -163, -158, -153, -148, -143, -137, -132, -127, -121, -116, -110, -104, -98,
		-93, -87, -81, -75, -69, -63, -57, -50, -44, -38, -32, -26, -19, -13, -7
	};
	
	/**
	 * Zeroing life frees every slot, so the next spawn can reuse them from slot 0.
	 */
	public final void reset()
	{
		for( int i = 0; i < count; i++ )
			life[i] = 0;
		
		active = false;
	}
	
	public ParticleSystem( int type, int mode, int active, int total )
	{
		this.type = type;
		this.mode = mode;
		count = total;

		posX = new int[total];
		posY = new int[total];
		velX = new int[total];
		velY = new int[total];
		accel = new int[total];
		life = new int[total];
		frame = new int[total];
	}

	/**
	 * Each of the count requests scans forward from next for a free slot; once the pool is
	 * exhausted, remaining requests place nothing.
	 */
	public final void spawn( int count, int refX, int refY, int xSpread, int ySpread, int vX, int vY, int vXSpread, int vYSpread, int l, int lSpread, int acc, int accSpread, int f )
	{
		int next = 0;
		active = true;
		// positions are 16.16 fixed point
		refX <<= 16;
		refY <<= 16;
		
		xSpread *= 40;
		ySpread *= 40;

		vX *= 40;
		vY *= 40;
		vXSpread *= 40;
		vYSpread *= 40;
		// OR-ing with 1 keeps each divisor odd and nonzero, so the % below never divides by zero;
		// a spread of 0 becomes 1 and gives offset 0, while xSpread 2 becomes 81 and gives offsets
		// from -80 to 80.
		xSpread |= 1;
		ySpread |= 1;
		vXSpread |= 1;
		vYSpread |= 1;
		lSpread |= 1;

		for( int i = 0; i < count; i++ )
			for( int p = next; p < this.count; p++ )
			{
				if( life[p] > 0 )
					continue;

				next = p + 1;
				posX[p] = refX + ( random.nextInt() % xSpread );
				posY[p] = refY + ( random.nextInt() % ySpread );
				velX[p] = vX + ( random.nextInt() % vXSpread );
				velY[p] = vY + ( random.nextInt() % vYSpread );
				life[p] = l + ( random.nextInt() % lSpread );
				// accSpread is not OR-ed with 1, so zero is tested here; the mask clears the sign
				// bit, making this offset never negative.
				accel[p] = acc + ( accSpread == 0 ? 0 : ( random.nextInt() & 0x0FFFFFF ) % accSpread );
				
				// Outside modes 4 and 13, accel 1 gives frame 8 plus 0 to 3, so 8 to 11.
				if( mode == 4 )
					frame[p] = f;
				else if( mode == 13 )
					frame[p] = ( random.nextInt() & 0x0FFFF ) % 5;
				else
					frame[p] = ( accel[p] << 1 ) * 4 + ( random.nextInt() & 0x0FFFF ) % 4;
				
				// Stops the scan after one slot, so each request fills at most one.
				break;
			}
	}
	
	/**
	 * Modes not listed leave particles untouched and active false.
	 */
	public final void update( int time )
	{
		if( !active )
			return;
		
		active = false;

		switch( mode )
		{
		case 4:
		case 5:
		case 12:
		case 13:
			for( int i = 0; i < count; i++ )
			{
				if( life[i] <= 0 )
					continue;
				
				active = true;

				posX[i] += velX[i] * time / 80;
				posY[i] += velY[i] * time / 80;
				
				life[i] -= time;
				velY[i] += accel[i] * time;
				
				// Other modes ease velX with (v/4*t + 500v)/(500+t); v 400 and t 100 give
				// 210000/600, so 350.
				if( mode == 4 )
				{
					// Damps horizontal speed by (1000 - time)/1000 and adds a sine sway whose
					// phase is the particle's frame plus elapsed ticks over 15.
					velX[i] = ( velX[i] * ( 1000 - time ) / 1000 ) + ( sinTable[ (frame[i] + (CoffeeShop.elapsedTicks / 15))&0xFF ] * time / 2 );
					continue;
				}
				else
					velX[i] = ( ( velX[i] / 4 * time ) + ( velX[i] * 500 ) ) / ( 500 + time );
			}
			break;

		case 11:
			for( int i = 0; i < count; i++ )
			{
				if( life[i] <= 0 )
					continue;
				
				active = true;
				posX[i] += velX[i] * time / 80;
				posY[i] += velY[i] * time / 80;
				life[i] -= time;
				// Multiplying i by 2683 offsets each particle's phase, so the particles do not
				// sway in step.
				velY[i] = sinTable[(int) ( ( BaristaCanvas.lastTime >> 2 ) + ( i * 2683 ) ) & 0xFF] * time << 3;
			}
			break;

		case 0:
			for( int i = 0; i < count; i++ )
			{
				if( life[i] <= 0 )
					continue;
				
				active = true;
				posX[i] += velX[i] * time / 80;
				posY[i] += velY[i] * time / 80;
				life[i] -= time;
				// Vertical speed falls by 200 per time unit while velX follows the per-particle
				// sine.
				velY[i] -= 200 * time;
				velX[i] = sinTable[(int) ( ( BaristaCanvas.lastTime >> 2 ) + ( i * 2683 ) ) & 0xFF] * time << 3;
			}
			break;
		}
	}
	
	public final void render( Graphics g )
	{
		if( !active )
			return;
		
		int index, x, y, l, f;

		switch( type )
		{
		case 11:
			for( int i = 0; i < count; i++ )
				if( ( l = life[i] ) > 0 )
				{
					index = accel[i];
					x = posX[i] >> 16;
					y = posY[i] >> 16;
					// Anchor 3 centres the image on the point.
					g.drawImage( images[index], x, y, 3 );
				}
			break;

		case 15:
			for( int i = 0; i < count; i++ )
			{
				if( ( l = life[i] ) <= 0 )
					continue;
				
				x = posX[i] >> 16;
				y = posY[i] >> 16;
				// Remaining life in steps of 200, wobbled by up to half the sine amplitude, then
				// clamped to 0..3; life 450 with a zero sine gives 2.
				f = (l + sinTable[CoffeeShop.elapsedTicks&0xFF] / 2) / 200;
				if( f < 0 )
					f = 0;
				else if( f >= 4 )
					f = 3;
				
				index = frame[i] + f;
				g.drawImage( images[index], x, y, 3 );
			}
			break;
		case 16:
			for( int i = 0; i < count; i++ )
			{
				if( ( l = life[i] ) <= 0 )
					continue;
				
				x = posX[i] >> 16;
				y = posY[i] >> 16;
				f = (l + sinTable[CoffeeShop.elapsedTicks&0xFF] / 2) / 200;
				if( f < 0 )
					f = 0;
				else if( f >= 4 )
					f = 4;
				
				// Unlike type 15, this clamps to 0..4 and ignores frame.
				g.drawImage( images[f], x, y, 3 );
			}
			break;

		case 6:
			for( int i = 0; i < count; i++ )
			{
				if( ( l = life[i] ) <= 0 )
					continue;
				
				// Life 650 picks image 2; particles with more life left use higher indexes.
				index = l / 300;
				x = posX[i] >> 16;
				y = posY[i] >> 16;
				g.drawImage( images[index], x, y, 3 );
			}
			break;
		}
	}	

}
