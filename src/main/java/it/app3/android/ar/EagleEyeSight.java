package it.app3.android.ar;

import it.app3.android.ar.utils.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// implementa la visione dello spazio terrestre dalla prospettiva di un occhio
public class EagleEyeSight {

	protected static final String TAG = EagleEyeSight.class.getSimpleName();

	public static final int DEFAULT_MAX_POINTS = 40;
	public static final double DEFAULT_MAX_DISTANCE_MT = 15000;
	public static final double DEFAULT_VIEWING_ANGLE_RAD = 1.1; // rads
	/**
	 * A max distance equal to this value turns off the distance check, both for the sight as a
	 * whole and for each point's own limit.
	 */
	public static final double INFINITE_DISTANCE = 0.0;
	protected EagleEyeLatLng rb, lt, ltt;
	protected double maxLongitudeMt, maxAltitudeMt;

	// posizione dell'occhio
	protected EagleEyePoint eyePos;
	protected double viewingAngleH = DEFAULT_VIEWING_ANGLE_RAD, viewingAngleV = DEFAULT_VIEWING_ANGLE_RAD;
	protected double azimuthAngle = 0, rollAngle = 0, pitchAngle = 0;
	protected double maxDistanceMt = DEFAULT_MAX_DISTANCE_MT;
	protected int maxPoints = DEFAULT_MAX_POINTS;
	protected List<EagleEyePoint> points = new ArrayList<EagleEyePoint>();
	protected List<EagleEyePoint> visiblePoints = new ArrayList<EagleEyePoint>();
	protected List<EagleEyePoint> nearPoints = new ArrayList<EagleEyePoint>();

	public EagleEyeSight(EagleEyePoint eyePosition) {
		this.eyePos = eyePosition;
		setMaxDistanceMt(DEFAULT_MAX_DISTANCE_MT);

	}

	public EagleEyeSight(EagleEyePoint eyePosition, double distanceMt) {
		this.eyePos = eyePosition;
		setMaxDistanceMt(distanceMt);

	}

	public EagleEyeSight(EagleEyePoint eyePosition, double angleH,
			double angleV, double distanceMt) {
		this.eyePos = eyePosition;
		// The angles are assigned before setMaxDistanceMt because that call derives maxAltitudeMt
		// and maxLongitudeMt from them.
		this.viewingAngleH = angleH;
		this.viewingAngleV = angleV;
		setMaxDistanceMt(distanceMt);

	}

	/**
	 * Recomputes the corners of the search box and the half-extents of the view at distance mt.
	 * With the default 1.1 rad and 15000 m, tan(0.55) * 15000 gives about 9197 m. With a null eye
	 * only the distance is stored, and the box stays unset until setEyePos is called.
	 */
	public void setMaxDistanceMt(double mt) {
		this.maxDistanceMt = mt;
		if (eyePos != null) {
			calculateRightBottomWall(eyePos, mt);
			calculateLeftTopWall(eyePos, mt);

			maxAltitudeMt = Math.abs(Math.tan(viewingAngleV / 2) * mt);
			maxLongitudeMt = Math.abs(Math.tan(viewingAngleH / 2) * mt);
		}
	}

	public void setMaxPoints(int points) {
		this.maxPoints = points;
	}

	public EagleEyePoint getEyePos() {
		return eyePos;
	}

	/**
	 * Re-running setMaxDistanceMt moves the box to the new eye position.
	 */
	public void setEyePos(EagleEyePoint eyePos) {
		this.eyePos = eyePos;
		setMaxDistanceMt(maxDistanceMt);

	}

	public double getMaxDistanceMt() {
		return maxDistanceMt;
	}

	/**
	 * ltt is null until a non-null eye has been set.
	 */
	public double getMaxLatitude() {
		return ltt.latitude;
	}

	public void setAzimuthAngle(double radians) {
		this.azimuthAngle = radians;
	}

	public void setRollAngle(double radians) {
		this.rollAngle = radians;
	}

	public void setPitchAngle(double radians) {

		this.pitchAngle = radians;
	}

	public void addPoint(EagleEyePoint point) {
		points.add(point);
	}

	/**
	 * visiblePoints is not cleared here. It keeps the last result until calculateVisiblePoints
	 * runs again.
	 */
	public void clearPoints() {
		points.clear();
		nearPoints.clear();
	}

	/**
	 * Returns the points that passed the box filter in the last computation, not the list filled
	 * by addPoint.
	 */
	public List<EagleEyePoint> getPoints() {
		return nearPoints;
	}

	public List<EagleEyePoint> getVisiblePoints() {
		return visiblePoints;
	}

	public double getViewingAngleH() {
		return viewingAngleH;
	}

	/**
	 * Changing the angle does not refresh maxLongitudeMt or maxAltitudeMt. They change only on the
	 * next setMaxDistanceMt or setEyePos.
	 */
	public void setViewingAngleH(double viewingAngleH) {
		this.viewingAngleH = viewingAngleH;
	}

	public double getViewingAngleV() {
		return viewingAngleV;
	}

	public void setViewingAngleV(double viewingAngleV) {
		this.viewingAngleV = viewingAngleV;
	}

	public synchronized void calculateVisiblePoints() {

		// With a null eye, nothing is recomputed and the previous lists stay as they were.
		if (eyePos != null) {

			// seleziona solo i punti nell'area di interesse e ne
			// calcola le coordinate
			nearPoints.clear();
			for (EagleEyePoint point : points) {

				// The bounds are strict, so a point lying exactly on the box edge is dropped.
				if (point.getLatitude() > rb.latitude
						&& point.getLatitude() < lt.latitude
						&& point.getLongitude() < rb.longitude
						&& point.getLongitude() > lt.longitude) {
					nearPoints.add(new EagleEyePoint(point));
				}
			}

			// calcola le coordinate rispetto all'occhio
			calculateEyeCoordinates(nearPoints);

			// ordina per latitudine rispetto all'occhio
			if (maxPoints != 0)
				Collections.sort(nearPoints, new ProximityEyeLatComparator());

			// determina la visibilita' dei punti rispetto all'occhio
			visiblePoints.clear();

			for (EagleEyePoint point : nearPoints) {

				point.setEyeDistanceMt(GeoUtils.toMeters(point
						.getEyeDistance()));

				// verifica la distanza massima
				if (point.getEyeDistanceMt() < maxDistanceMt
						|| maxDistanceMt == INFINITE_DISTANCE)
					// verifica la distanza massima propria del punto
					if (point.getMaxDistanceMt() == INFINITE_DISTANCE
							|| point.getEyeDistanceMt() < point
									.getMaxDistanceMt()) {

						// This must run before the area test, which reads the eye angle and the
						// projected values it sets. The eyeLatitude > 0 test drops points behind
						// the eye. The angle margin is 0.1 rad beyond half the view, so the
						// default 1.1 allows |angle| < 0.65.
						calculatePrjCoordinates(point);
						// verifica l'area visibile
						if (point.getEyeLatitude() > 0
								&& point.getEyeLatitude() < ltt.latitude
								&& Math.abs(point.getEyePrjAltitudeMt()) < maxAltitudeMt
								&& Math.abs(point.getEyePrjLongitudeMt()) < maxLongitudeMt
								&& Math.abs(point.getEyeAngle()) < (viewingAngleH / 2 + 0.1)) {

							// The roll correction is applied only after the area test, so that
							// test sees unrotated coordinates.
							calculateHorizon(point);
							point.setVisible(true);
							visiblePoints.add(point);
						}
					}

				// superato il limite termina subito
				if (this.maxPoints != 0 && visiblePoints.size() > this.maxPoints)
					break;
			}

			// limita i punti
			if (maxPoints != 0 && visiblePoints.size() > maxPoints)
				visiblePoints.subList(maxPoints, visiblePoints.size()).clear();
		}
	}

	// calcola i limiti dell'area rettangolare di visibilita' in gradi
	protected void calculateRightBottomWall(EagleEyePoint eyePosition,
			double distanceMt) {
		// 57.29 is degrees per radian and 6378000 is the Earth's radius in metres, so 15000 m
		// becomes about 0.1347 degrees.
		double latitude = eyePosition.getLatitude()
				- 57.29 * (distanceMt / 6378000) + 0.0001;
		double longitude = eyePosition.getLongitude() + 57.29 * distanceMt
				/ (6378000 * Math.cos(eyePosition.getLatitude() / 57.29));
		rb = new EagleEyeLatLng(latitude, longitude);
	}

	protected void calculateLeftTopWall(EagleEyePoint eyePosition,
			double distanceMt) {

		double latitude = eyePosition.getLatitude() + 57.29
				* (distanceMt / 6378000);
		double longitude = eyePosition.getLongitude() - 57.29 * distanceMt
				/ (6378000 * Math.cos(eyePosition.getLatitude() / 57.29));

		lt = new EagleEyeLatLng(latitude, longitude);
		// ltt is the top corner relative to the eye. Its latitude is the far limit used by both
		// the area test and the projection.
		ltt = GeoUtils.translatePoint(eyePos, lt);
		// espande un poco i quadranti per evitare omissioni
		ltt = new EagleEyeLatLng(ltt.latitude + 0.001, -ltt.latitude - 0.001);
	}

	// calcola le coordinate geografiche dei punti rispetto all'occhio
	protected void calculateEyeCoordinates(List<EagleEyePoint> points) {
		// Translates each point to the eye, then rotates it by the azimuth. eyeDistance stays in
		// degrees until it is converted with GeoUtils.toMeters.
		EagleEyeLatLng translatedPoint, rotatedPoint;

		for (EagleEyePoint point : points) {
			// resetta le coordinate originali dell'occhio alle coordinate (0,0)
			translatedPoint = GeoUtils.translatePoint(eyePos,
					new EagleEyeLatLng(point.getLatitude(),
							point.getLongitude()));
			// ruota il punto rispetto all'angolo di azimuth
			rotatedPoint = GeoUtils.rotatePoint(translatedPoint, azimuthAngle);
			point.setEyeLatitude(rotatedPoint.latitude);
			point.setEyeLongitude(rotatedPoint.longitude);
			point.setEyeDistance(Math.sqrt(Math.pow(rotatedPoint.latitude, 2)
					+ Math.pow(rotatedPoint.longitude, 2)));
		}
	}

	/**
	 * An eye latitude of 0 makes the angle ±PI/2, or NaN when the longitude is also 0. Such points
	 * fail the later eyeLatitude > 0 test. The projected latitude is 70% far limit plus 30% point:
	 * with 0.136 and 0.05 it is 0.1102.
	 */
	protected void calculatePrjCoordinates(EagleEyePoint point) {

		double beta = Math.atan(point.getEyeLongitude()
				/ point.getEyeLatitude());

		point.setEyeAngle(beta);

		// proietta la latitudine - asse y
		point.setEyePrjLatitude(ltt.latitude * 0.7
				+ (point.getEyeLatitude()) * 0.3);

		point.setEyePrjLatitudeMt(GeoUtils.toMeters(point
				.getEyePrjLatitude()));

		// proietta la longitudine - asse x
		point.setEyePrjLongitude((ltt.latitude) * Math.tan(beta));

		point.setEyePrjLongitudeMt(GeoUtils.toMeters(point
				.getEyePrjLongitude()));

		// calcola l'altitude virtuale di ogni punto secondo la sua distanza
		point.setEyeAltitudeMt(getEyeAltitudeMt(point));

		// proietta l'altitudine - asse z
		beta = Math.atan(point.getEyeAltitudeMt()
				/ GeoUtils.toMeters(point.getEyePrjLatitude()));
		// The int cast truncates toward zero.
		point.setEyePrjAltitudeMt((int) (maxDistanceMt * Math.tan(beta)));
	}

	protected void calculateHorizon(EagleEyePoint point) {
		// corregge l'angolo in base all'incilinazione del device
		SimplePoint res = new SimplePoint(point.getEyePrjLongitudeMt(),
				point.getEyePrjAltitudeMt());

		res = GeoUtils.rotatePoint(res, rollAngle);

		point.setEyePrjAltitudeMt(res.y);
		point.setEyePrjLongitudeMt(res.x);
	}

	// limita l'altitudine del punto in base alla distanza vista
	protected double getEyeAltitudeMt(EagleEyePoint point) {

		double res, beta, altitudeDiff;

		altitudeDiff = point.getAltitudeMt() - eyePos.getAltitudeMt();

		// caso semplice altitudine proporzionale alla latitude
		if (altitudeDiff == 0) {
			beta = pitchAngle;
			res = point.getEyePrjLatitudeMt();
		} else if (pitchAngle != 0) {

			// l'occhio guarda su/giu
			res = Math.sqrt(Math.pow(altitudeDiff, 2)
					+ Math.pow(point.getEyePrjLatitudeMt(), 2));

			// angolo tra la verticale e la linea di vista
			beta = Math.acos(Math.abs(altitudeDiff) / res);
			if (altitudeDiff > 0)
				if (pitchAngle > 0)
					beta = pitchAngle + Math.PI / 2 - Math.abs(beta);
				else
					beta = Math.PI / 2 - Math.abs(beta) + pitchAngle;
			else
				beta = Math.PI / 2 - Math.abs(beta) + pitchAngle;

		} else {
			// nessuna angolazione dovuta a pitch
			return altitudeDiff;
		}

		// riporta a quota in base alla distanza
		res = res * Math.sin(beta);
		return res;

	}

	// ordina i punti per latitudine rispetto all'occhio
	public class ProximityEyeLatComparator implements
			Comparator<EagleEyePoint> {
		/**
		 * Sorts ascending by absolute eye latitude, so the points nearest along the view axis come
		 * first.
		 */
		public int compare(EagleEyePoint p1, EagleEyePoint p2) {
			return Double.valueOf(Math.abs(p1.getEyeLatitude())).compareTo(
					Math.abs(p2.getEyeLatitude()));
		}
	}

}
