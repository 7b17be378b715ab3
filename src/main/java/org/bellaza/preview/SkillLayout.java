/*
 * Keeps an editable layout of 22 controls in a 1024-wide space whose height is passed in on each
 * call. Each control has a home in homes (center x, center y and scale), and enabledSlots switches
 * 16 logical slots on or off. reset seeds the homes either from the studio boxes given to
 * configure or from a built-in table. homeRect turns a home plus a base rectangle into a clamped
 * box, and rect passes that box through an optional Appearance. move and scale edit homes, reflow
 * and add clear overlaps by a grid search, and regions and hit build typed touch areas from the
 * same boxes.
 */
package org.bellaza.preview;

import java.util.ArrayList;

final class SkillLayout {
	/**
	 * Optional hooks that let the drawn box, each typed hit region and extra region groups differ
	 * from the plain home boxes; move undoes the rect offset so that edits follow what is drawn.
	 */
	interface Appearance {
		float[] rect(int control, float[] home);

		float[] region(int type, float[] rect);

		float[] extras(float screenHeight, float widthReduce);
	}

	static final int COUNT = 22;
	static final int SLOTS = 16;
	static final int CANCEL_TARGET = 21;

	/**
	 * Bit n enables logical slot n; the default 0xFF turns on slots 0-7 only, so controls 13-20
	 * start disabled.
	 */
	int enabledSlots = 0xFF;
	Appearance appearance;

	/**
	 * When non-null, reset and base take positions and sizes from these x, y, width, height boxes
	 * in a 1024x576 space instead of the built-in values.
	 */
	float[][] studioRects;

	/**
	 * A false entry hides that control in homeRect; controls past its length stay visible.
	 */
	boolean[] studioVisible;

	/**
	 * Per control: center x divided by 1024, center y as a fraction of height, and a scale factor;
	 * a NaN center makes homeRect use the base box's center instead.
	 */
	final float[][] homes = new float[COUNT][3];

	SkillLayout() {
		reset();
	}

	// Slots 0-7 map to controls 0-7, slots 8-15 map to controls 13-20.
	static int controlForSlot(int logical) {
		return logical >= 8 ? logical + 5 : logical;
	}

	/**
	 * Inverse of controlForSlot, so control 15 gives slot 10; controls 8-12 and 21 return -1.
	 */
	static int slotForControl(int control) {
		if (control >= 0 && control < 8)
			return control;

		if (control >= 13 && control < 21)
			return control - 5;

		return -1;
	}

	/**
	 * Non-slot controls are always enabled; slot controls follow their bit in enabledSlots.
	 */
	boolean enabled(int control) {
		int logical = slotForControl(control);
		return logical < 0 || (enabledSlots & (1 << logical)) != 0;
	}

	void configure(float[][] rects, boolean[] visible) {
		studioRects = rects;
		studioVisible = visible;
		reset();
	}

	/**
	 * Size multiplier applied to the base box; in studio mode base divides it out again, so the
	 * default scale reproduces the studio size.
	 */
	static float defaultScale(int control) {
		if (control == CANCEL_TARGET) return 1F;
		if (slotForControl(control) >= 0) return 1.20F;
		if (control == 8) return 1.10F;
		if (control == 11) return 0.80F;
		return 0.85F;
	}

	/**
	 * Controls past the configured array fall back to built-in boxes: cancel is fixed, and
	 * controls from 13 sit on a four-wide grid with 69 between columns and 70 between rows, so
	 * control 18 (relic 5) starts at 679, 340.
	 */
	float[] studioRect(int control) {
		if (control < studioRects.length)
			return studioRects[control];

		if (control == CANCEL_TARGET)
			return new float[] { 939F, 458F, 42F, 42F };

		int relic = control - 13;
		return new float[] { 610F + relic % 4 * 69F, 270F + relic / 4 * 70F, 60F, 60F };
	}

	void reset() {
		if (studioRects != null) {
			for (int control = 0; control < COUNT; control++) {
				float[] r = studioRect(control);
				// Stores the box center, not its corner, scaled to the 1024x576 reference.
				homes[control][0] = (r[0] + r[2] / 2F) / 1024F;
				homes[control][1] = (r[1] + r[3] / 2F) / 576F;
				homes[control][2] = defaultScale(control);
			}
			return;
		}

		// Fallback centers in the 1024x576 reference space, one row per control in control order.
		float[][] old = new float[][] {
		{ 819F,  469F }, { 839F,  404F }, { 905F,  371F }, { 969F, 399F },
		{ 760F,  473F }, { 767F,  406F }, { 808F,  345F }, { 873F, 312F },
		{ 910F,  465F }, { 994F,  342F }, { 994F,  454F }, { 950F, 260F },
		{ 994F,  500F }, { 610F,  270F }, { 679F,  270F }, { 748F, 270F },
		{ 817F,  270F }, { 610F,  200F }, { 679F,  200F }, { 748F, 200F },
		{ 817F,  200F }, { 960F,  479F }, };

		for (int i = 0; i < COUNT; i++) {
			homes[i][0] = old[i][0] / 1024F;
			homes[i][1] = old[i][1] / 576F;
			homes[i][2] = defaultScale(i);
		}
	}

	float[] base(int control, float screenHeight) {
		if (studioRects != null) {
			float[] studio = studioRect(control);
			float authored = defaultScale(control);
			// Dividing by the default scale lets homeRect's multiply restore the studio size: a
			// slot 60 wide with scale 1.20 gets a base of 50, and 50 × 1.20 = 60.
			return new float[] { studio[0], studio[1], studio[2] / authored, studio[3] / authored };
		}

		// The screenHeight - 576 term keeps these boxes the same distance from the bottom edge; at
		// height 640 the cancel box starts at y 522.
		if (control == CANCEL_TARGET)
			return new float[] { 939F, screenHeight - 576F + 458F, 42F, 42F };

		if (control >= 13) {
			int relic = control - 13;
			return new float[] { 582F + relic % 4 * 69F, screenHeight - 576F + 242F + relic / 4 * 70F, 46F, 46F };
		}

		return control < 8 ? ControlLayout.slot(control, screenHeight, 0F) : control == 8 ? ControlLayout.attack(screenHeight, 0F)
				: control < 11 ? ControlLayout.auxiliary(control - 9, screenHeight, 0F)
						: control == 12 ? ControlLayout.auxiliary(2, screenHeight, 0F)
								: new float[] { 823.4469F, screenHeight - 576F + 289.9579F - 34.5F, 108F, 69F };
	}

	float[] homeRect(int control, float screenHeight, float widthReduce) {
		// Disabled or studio-hidden controls get a zero-size box far off screen, which reflow and
		// intersects treat as absent.
		if (!enabled(control) || studioVisible != null && control < studioVisible.length && !studioVisible[control])
			return new float[] { -10000F, -10000F, 0F, 0F };

		float[] base = base(control, screenHeight);
		float[] home = homes[control];
		float width = base[2] * home[2];
		float height = base[3] * home[2];
		// Center x is scaled by the fixed 1024 width but center y by the current height, so
		// vertical placement stays proportional.
		float centerX = Float.isNaN(home[0]) ? base[0] + base[2] / 2F : home[0] * 1024F;
		float centerY = Float.isNaN(home[1]) ? base[1] + base[3] / 2F : home[1] * screenHeight;
		float x = centerX - width / 2F;

		// Only controls on the right half are shifted left by widthReduce.
		if (centerX > 512F)
			x -= widthReduce;

		// Keeps a 2px margin at the sides and reserves 52px at the bottom; max is applied last, so
		// a box wider than the space is pinned at x 2.
		x = Math.max(2F, Math.min(1022F - width, x));
		float y = Math.max(2F, Math.min(screenHeight - 52F - height, centerY - height / 2F));
		return new float[] { x, y, width, height };
	}

	float[] rect(int control, float screenHeight, float widthReduce) {
		if (!enabled(control))
			return new float[] { -10000F, -10000F, 0F, 0F };

		float[] base = homeRect(control, screenHeight, widthReduce);
		return appearance == null ? base : appearance.rect(control, base);
	}

	/**
	 * Stores the home so that the drawn box, after any Appearance offset, is centered on the
	 * clamped request. If the appearance draws 10px right of home and the request is 500, home x
	 * becomes 490 / 1024.
	 */
	void move(int control, float centerX, float centerY, float screenHeight) {
		float[] draw = rect(control, screenHeight, 0F);
		float[] home = homeRect(control, screenHeight, 0F);
		float drawCenterX = draw[0] + draw[2] / 2F;
		float drawCenterY = draw[1] + draw[3] / 2F;
		float homeCenterX = home[0] + home[2] / 2F;
		float homeCenterY = home[1] + home[3] / 2F;
		centerX = Math.max(draw[2] / 2F + 2F, Math.min(1022F - draw[2] / 2F, centerX));
		centerY = Math.max(draw[3] / 2F + 2F, Math.min(screenHeight - 52F - draw[3] / 2F, centerY));
		homes[control][0] = (centerX - (drawCenterX - homeCenterX)) / 1024F;
		homes[control][1] = (centerY - (drawCenterY - homeCenterY)) / screenHeight;
	}

	void scale(int control, float scale, float screenHeight) {
		// Non-finite scales reset to 1; others are clamped to 0.5-2.
		homes[control][2] = Float.isNaN(scale) || Float.isInfinite(scale) ? 1F : Math.max(0.5F, Math.min(2F, scale));
		float[] rect = rect(control, screenHeight, 0F);
		// Re-centering on the resized, already clamped box writes that position back, so a grown
		// control stays inside the bounds.
		move(control, rect[0] + rect[2] / 2F, rect[1] + rect[3] / 2F, screenHeight);
	}

	/**
	 * Boxes within 3px of each other count as touching; a zero-width box never intersects
	 * anything, so hidden controls never block.
	 */
	static boolean intersects(float[] a, float[] b) {
		return a[2] > 0F && b[2] > 0F && a[0] < b[0] + b[2] + 3F && a[0] + a[2] + 3F > b[0]
				&& a[1] < b[1] + b[3] + 3F && a[1] + a[3] + 3F > b[1];
	}

	// Moves overlapping controls to the nearest free spot on an 8px grid; fails if one has no room.
	boolean reflow(int anchor, float screenHeight) {
		ArrayList<float[]> placed = new ArrayList<>();
		// The anchor is placed first and never moves. The other controls are checked in control
		// order against everything already placed, so earlier controls keep their spot and later
		// ones give way.
		placed.add(rect(anchor, screenHeight, 0F));

		for (int control = 0; control < COUNT; control++) {
			if (control == anchor || !enabled(control))
				continue;

			float[] own = rect(control, screenHeight, 0F);
			if (own[2] <= 0F)
				continue;

			boolean overlap = false;
			for (float[] other : placed) {
				if (intersects(own, other)) {
					overlap = true;
					break;
				}
			}

			if (overlap) {
				float bestX = 0F;
				float bestY = 0F;
				float bestDistance = Float.MAX_VALUE;

				// Tries 8px grid points starting from 4, 4 inside the usable area and keeps the
				// free one whose top-left corner is nearest in squared distance; ties keep the
				// first point found, row by row.
				for (float y = 4F; y + own[3] <= screenHeight - 52F; y += 8F) {
					for (float x = 4F; x + own[2] <= 1020F; x += 8F) {
						float distance = (x - own[0]) * (x - own[0]) + (y - own[1]) * (y - own[1]);
						// Points no closer than the current best skip the overlap test.
						if (distance >= bestDistance)
							continue;

						float[] candidate = { x, y, own[2], own[3] };
						boolean free = true;
						for (float[] occupied : placed) {
							if (intersects(candidate, occupied)) {
								free = false;
								break;
							}
						}

						if (free) {
							bestX = x;
							bestY = y;
							bestDistance = distance;
						}
					}
				}

				// Controls already moved in this pass stay moved, so a full rollback needs a
				// snapshot, as add takes.
				if (bestDistance == Float.MAX_VALUE)
					return false;

				move(control, bestX + own[2] / 2F, bestY + own[3] / 2F, screenHeight);
				// Re-reads the box because clamping and the Appearance can place it off the exact
				// grid point.
				own = rect(control, screenHeight, 0F);
			}

			placed.add(own);
		}

		return true;
	}

	/**
	 * Enables the lowest disabled slot with its current home, then reflows with that control as
	 * the anchor. On failure both the bit and all homes roll back. Returns the new control, or -1
	 * when every slot is on or no room is found.
	 */
	int add(float screenHeight) {
		for (int logical = 0; logical < SLOTS; logical++) {
			if ((enabledSlots & (1 << logical)) != 0)
				continue;

			float[][] before = copy();
			int control = controlForSlot(logical);
			enabledSlots |= 1 << logical;

			if (!reflow(control, screenHeight)) {
				enabledSlots &= ~(1 << logical);
				restore(before);
				return -1;
			}

			return control;
		}

		return -1;
	}

	boolean remove(int control) {
		int logical = slotForControl(control);
		// Only slot controls can be removed, and never while one or fewer slots are on.
		if (logical < 0 || Integer.bitCount(enabledSlots) <= 1)
			return false;

		enabledSlots &= ~(1 << logical);
		return true;
	}

	// Returns groups of five values: region type followed by x, y, width, height.
	float[] regions(float screenHeight, float widthReduce) {
		// The 115 values form 23 groups: controls 0-10, three parts of control 11, control 12 and
		// controls 13-20; cancel has no group.
		float[] values = new float[115];
		int index = 0;

		for (int control = 0; control < 11; control++) {
			float[] r = homeRect(control, screenHeight, widthReduce);
			// Slot controls 0-7 become types 10-17, control 8 is 1, control 9 is 5 and control 10
			// is 7.
			values[index++] = control < 8 ? control + 10 : control == 8 ? 1F : control == 9 ? 5F : 7F;
			for (float value : r) values[index++] = value;
		}

		float[] buttonRect = homeRect(11, screenHeight, widthReduce);
		// Control 11 splits into bottom-left and bottom-right parts, each 32% wide and 56% tall,
		// and a top-middle part half as wide and 40% tall; these become types 30, 31 and 32.
		float[][] buttonRegions = { { buttonRect[0], buttonRect[1] + buttonRect[3] * 0.44F, buttonRect[2] * 0.32F, buttonRect[3] * 0.56F },
		{ buttonRect[0] + buttonRect[2] * 0.68F, buttonRect[1] + buttonRect[3] * 0.44F, buttonRect[2] * 0.32F, buttonRect[3] * 0.56F },
		{ buttonRect[0] + buttonRect[2] * 0.25F, buttonRect[1], buttonRect[2] * 0.50F, buttonRect[3] * 0.40F }, };

		for (int part = 0; part < buttonRegions.length; part++) {
			values[index++] = 30 + part;
			for (float value : buttonRegions[part]) values[index++] = value;
		}

		values[index++] = 8F;
		{ float[] r = homeRect(12, screenHeight, widthReduce); for (float value : r) values[index++] = value; }
		for (int control = 13; control < 21; control++) {
			// Controls 13-20 are slots 8-15, so they become types 18-25.
			values[index++] = 10 + slotForControl(control);
			float[] r = homeRect(control, screenHeight, widthReduce);
			for (float value : r) values[index++] = value;
		}

		if (appearance == null) return values;

		for (int point = 0; point < values.length; point += 5) {
			// Disabled slot groups keep their off-screen box and bypass the region hook.
			if (values[point] >= 10F && values[point] < 10 + SLOTS && !enabled(controlForSlot((int) values[point] - 10)))
				continue;

			float[] updated = appearance.region((int) values[point], new float[] { values[point + 1], values[point + 2], values[point + 3], values[point + 4] });
			System.arraycopy(updated, 0, values, point + 1, 4);
		}

		// Extras are appended after the 115 base values.
		float[] extras = appearance.extras(screenHeight, widthReduce);
		float[] complete = new float[values.length + extras.length];
		System.arraycopy(values, 0, complete, 0, values.length);
		System.arraycopy(extras, 0, complete, values.length, extras.length);
		return complete;
	}

	int hit(float x, float y, float screenHeight, float widthReduce) {
		float[] rects = regions(screenHeight, widthReduce);

		// Scans backwards, so later groups (extras first) win where regions overlap; edges count
		// as inside, and 0 means no region was hit.
		for (int point = rects.length - 5; point >= 0; point -= 5) {
			if (x >= rects[point + 1] && x <= rects[point + 1] + rects[point + 3] && y >= rects[point + 2]
					&& y <= rects[point + 2] + rects[point + 4])
				return (int) rects[point];
		}

		return 0;
	}

	/**
	 * Deep copy of homes, used as an undo snapshot.
	 */
	float[][] copy() {
		float[][] out = new float[COUNT][];
		for (int index = 0; index < COUNT; index++)
			out[index] = homes[index].clone();
		return out;
	}

	/**
	 * Copies into the existing rows, so references to the homes rows stay valid.
	 */
	void restore(float[][] values) {
		for (int index = 0; index < COUNT; index++)
			System.arraycopy(values[index], 0, homes[index], 0, 3);
	}
}
