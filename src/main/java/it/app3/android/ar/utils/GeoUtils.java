package it.app3.android.ar.utils;

import android.location.Location;

import it.app3.android.ar.EagleEyeLatLng;
import it.app3.android.ar.EagleEyePoint;
import it.app3.android.ar.SimplePoint;

public class GeoUtils {
	
	/**
	 * Return a new simple point rotated 'angle' radians from the center
	 * 
	 * @param simplePoint
	 * @param angle
	 * @return
	 */
	public static SimplePoint rotatePoint(SimplePoint simplePoint, double angle){
		
		// Counterclockwise rotation about the origin by 'angle' radians. Example: (1, 0) rotated
		// by PI/2 gives about (0, 1), not exactly, because of floating-point rounding.
		double rotatedX = simplePoint.x *  Math.cos(angle) - simplePoint.y * Math.sin(angle);
		double rotatedY = simplePoint.x * Math.sin(angle) + simplePoint.y * Math.cos(angle);
		return new SimplePoint(rotatedX,rotatedY);
	}
	
	/**
	 * Return a new coord rotated 'angle' radians from the (0,0)
	 * 
	 * @param point
	 * @param angle
	 * @return
	 */
	public static EagleEyeLatLng rotatePoint(EagleEyeLatLng point, double angle){
		
		// Longitude is used as x and latitude as y, so the result is the coordinate rotated about
		// (0, 0).
		double rotatedX = point.longitude *  Math.cos(angle) - point.latitude * Math.sin(angle);
		double rotatedY = point.longitude * Math.sin(angle) + point.latitude * Math.cos(angle);
		// The constructor takes latitude first, as in translatePoint, so the rotated y is passed
		// before the rotated x.
		return new EagleEyeLatLng(rotatedY,rotatedX);
	}
	
	
	/**
	 * Return the point of the real word translated to the Eagle Eye Coords
	 * 
	 * @param myPosition
	 * @param pointCoord
	 * @return
	 */
	public static EagleEyeLatLng translatePoint( EagleEyePoint myPosition, EagleEyeLatLng pointCoord){
		
		// Each side test uses a strict > 0, so a position exactly on the equator or meridian takes
		// the south or west branch. Example with both latitudes north: position 10, point 15 gives
		// 5.
		double pointLat;
		double pointLon;
		// Check north side
		if(myPosition.getLatitude() > 0.0f){
			// je suis au nord et le point est au nord
			if(pointCoord.latitude > 0.0f){
				pointLat =  pointCoord.latitude - myPosition.getLatitude();
			}
			// je suis au nord et le point est au sud
			else{
				pointLat = pointCoord.latitude - myPosition.getLatitude();
			}
		}
		// je suis au sud
		else{
			pointLat =  pointCoord.latitude - myPosition.getLatitude();
		}
		
		// Check east side
		if(myPosition.getLongitude() > 0.0f){
			// je suis à l'est et le point est à l'est
			if(pointCoord.longitude > 0.0f){
				pointLon =  pointCoord.longitude - myPosition.getLongitude();
			}
			// je suis à l'est et le point est à l'ouest
			else{
				pointLon = pointCoord.longitude - myPosition.getLongitude();
			}
		}
		// je suis à l'ouest
		else{
			pointLon = pointCoord.longitude - myPosition.getLongitude();
		}
		
		return new EagleEyeLatLng(pointLat, pointLon);
	}
	
	/**
	 * Convert to meters real world coords
	 * 
	 * @param coord
	 * @return
	 */
	public static double toMeters(double coord){
		float[] results = new float[3];
		// This measures from (coord, 0) to (0, 0) along the meridian, so coord is read as degrees
		// of latitude and results[0] is in meters.
		Location.distanceBetween(coord, 0, 0, 0, results);
		// The distance is never negative, so the sign of the input is put back here.
		return (coord < 0)? -results[0] : results[0];
	}
	
}
