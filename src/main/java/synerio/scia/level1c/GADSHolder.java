/*
 * Loads the calibration datasets of a product that a user selection asks for, keeps each one as a
 * loader bound to a single repositionable record, and hands out cached, detached single-record
 * copies called ghosts. The constructor takes each dataset from the main product. For spectral
 * calibration, leakage and PPG/etalon data it uses an auxiliary product instead when the selection
 * supplies one. It throws IllegalArgumentException when a needed dataset is missing and returns
 * early if the thread is interrupted. The inner loaders share one FloatFl scratch decoder and the
 * static load helpers, which read raw bytes at a field's offset in the record's current position,
 * so a record must be positioned with setIndex before its values mean anything. The static
 * instrument parameters are loaded whatever the selection, because their mirror offsets feed
 * getES, getAS and the lookups that map mirror positions onto polarisation and radiometric table
 * records.
 */
package synerio.scia.level1c;

import synerio.io.SciaStatesDataSet;
import synerio.types.UtcTransport;

import java.io.IOException;

import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.dataset.DataSetRecord;
import sama.dataset.Field;
import sama.dataset.types.AsciiString;
import sama.dataset.types.FloatFl;
import sama.lang.FloatNumber;
import sama.lang.IntegerNumber;
import sama.util.ProgressWatcher;

/**
 * Each loader keeps one record cursor and reuses its arrays, so values read from a loader change
 * with its next setIndex; ghosts and the copy() results are the detached forms meant to be kept
 * across calls.
 */
public class GADSHolder
{
	/////////////////////////////////////
	//
	//  This Class stores the GADS of a
	//  product so that a ghost (a copy of
	//  a single record) can be taken quickly.
	//
	//  Once a ghost of a record has been
	//  taken it is cached and handed out
	//  again for later requests of the
	//  same record.
	//
	//////////////////////////////////////

	final private static boolean TEST_PRODUCT_BUG = false;
	/**
	 * Length of the leak_var and err_leak_var arrays in LeakageVarGADS; the per-pixel arrays
	 * elsewhere in this class use 8192 entries instead.
	 */
	protected static final int THREE_CHANNELS = 3072;
	/**
	 * Set by the constructor before the leakage loaders are built; LeakageVarGADS and
	 * LeakageConstantGADS read it in their constructors to choose the auxiliary product's field
	 * names over the main product's.
	 */
	private boolean lkaux =false;
	
	/**
	 * Single scratch decoder shared by every inner loader and the static helpers; each load
	 * overwrites it and its value is taken out at once, so nothing may rely on its contents
	 * between calls.
	 */
	private final FloatFl flbuffer = new FloatFl();
	/**
	 * STATES dataset of the product; required, since construction stops with an exception when it
	 * is absent, and kept for getStatesADS.
	 */
	private SciaStatesDataSet statesAds;
	
	protected StatesGADS stateGADS;
	protected StaticGADS staticGADS;
	private PolarSensLimbGADS polarSensLimbGADS;
	private PolarSensNadirGADS polarSensNadirGADS;
	private NadirRadiometricGADS nadirRadiometricGADS;
	private RadiometricGADS radiometricGADS;
	protected SpectralGADS spectralGADS;
	protected PreciseSpectralGADS preciseSpectralGADS;
	protected LeakageVarGADS leakageVarGADS;
	protected LeakageConstantGADS leakageConstantGADS;
	protected PPGGADS ppgGADS;
	protected SunReferenceGADS sunReferenceGADS;
	
	/**
	 * Ghost caches with one slot per table record, slot n-1 for record n; each array stays null
	 * when its table was not selected, so the matching getter needs that selection.
	 */
	private GhostPolarSensNadirGADS[] ghostPolarSensNadirGADS;
	private GhostNadirRadiometricGADS[] ghostNadirRadiometricGADS;
	private GhostRadiometricGADS[] ghostRadiometricGADS;
	private GhostPolarSensLimbGADS[] ghostPolarSensLimbGADS;
	
	/**
	 * Decodes the index-th 4-byte float of a field at the record's current position: the byte
	 * offset is the field offset plus 4 per element, e.g. index 2 of a field at offset 100 reads
	 * bytes 108 to 111. The record must already be positioned.
	 */
	protected final static float loadFloatFlValue(Field.Reference ref, int index, FloatFl fl)
	{
		fl.setValueFromBytes(ref.getDataSetRecord().getData(), ref.getOffset() + index * 4 , 4);
		return fl.getValue();
	}

	/**
	 * Decodes count consecutive 4-byte floats starting at the field's offset into values, which
	 * must hold at least count entries. Any field whose data type is not FloatFl is rejected with
	 * a RuntimeException before a byte is read.
	 */
	protected final static void loadFloatFlValues(Field.Reference ref, int count, FloatFl fl, float[] values)
	{
		byte[] data = ref.getDataSetRecord().getData();
		Class dataType = ref.getDataType();
		if (dataType != FloatFl.class)
			throw new RuntimeException("Ai Ai Nurse : " + ref.getDataType());

		int index = ref.getOffset();
		for (int i=0; i<count; i++)
		{
			fl.setValueFromBytes(data, index, 4);
			values[i] = fl.getValue();
			index += 4;
		}
	}
	
	/**
	 * Copies count single bytes from the field's offset as unsigned ints: masking with 0xFF turns
	 * a stored byte of -1 into 255, so every result lies in 0..255.
	 */
	protected final static void loadIntegerU1Values(Field.Reference ref, int count, int[] values)
	{
		byte[] data = ref.getDataSetRecord().getData();

		int index = ref.getOffset();
		for (int i=0; i<count; i++)
			values[i] = data[index++] & 0xFF;
	}
	
	
	
	/**
	 * Steps run in a fixed order: states, the selected polarisation and radiometric tables,
	 * spectral, leakage, static instrument parameters, then PPG/etalon. After each step an
	 * interrupt check returns early, which leaves the loaders of all later steps null.
	 */
	public GADSHolder(PdsProductFile prod, ProgressWatcher pw, UserSelection userSelection) throws IOException
	{
		// The cast requires the STATES dataset to be a SciaStatesDataSet; a null result ends
		// construction before anything else is loaded.
		statesAds = (SciaStatesDataSet)prod.getAds("STATES");
		if (statesAds == null)
			throw new IllegalArgumentException("States of the Product ADS does not exist in this Product :: Cannot continue ");
				
		///////////////////////////////////
		//
		// handle the static states
		//
		///////////////////////////////////
		pw.setHeading("Loading Static Paramaters");
		pw.setCompletedValue(15);
		
		// StatesGADS only binds its fields here; no state record is read until its setIndex is
		// called.
		stateGADS = new StatesGADS(statesAds);

		/////////////////////////////
		//
		// Now we handle the Polar Sens Limb GADS, used in Limb and Occultation mode
		// 
		////////////////////////////
		if((userSelection.isPolarisation()) && (userSelection.isLimb() || userSelection.isOcculation()))
		{
			// The limb polarisation table serves both the limb and the occultation selections.
			DataSet dataPOL_SENS_LIMB = prod.getAds("POL_SENS_LIMB");
			if (dataPOL_SENS_LIMB == null)
				throw new IllegalArgumentException("Polarisation Senesitivity Limb GADS does not exist in this Product :: Cannot continue ");

			polarSensLimbGADS = new PolarSensLimbGADS(dataPOL_SENS_LIMB.newDataSetRecord(), dataPOL_SENS_LIMB.getRecordCount());
			// Cache sized to the table's record count, so record n maps to slot n-1 in the ghost
			// getter.
			ghostPolarSensLimbGADS = new GhostPolarSensLimbGADS[polarSensLimbGADS.no_of_records];
			pw.setProgress(1);
			if(Thread.currentThread().isInterrupted())
				return;
		}
		else
		{
			polarSensLimbGADS = null;	
			ghostPolarSensLimbGADS = null;
		}

		/////////////////////////////
		//
		// Now we handle the Polar Sens Nadir GADS, used in Nadir mode
		// 
		////////////////////////////
		if((userSelection.isPolarisation()) && userSelection.isNadir())
		{
			DataSet dataPOL_SENS_NADIR = prod.getAds("POL_SENS_NADIR");
			if (dataPOL_SENS_NADIR == null)
				throw new IllegalArgumentException("Polarisation Senesitivity Nadir GADS does not exist in this Product :: Cannot continue ");

			// Positions of every record are read into caches while the loader is built, before any
			// ghost is requested.
			polarSensNadirGADS = new PolarSensNadirGADS(dataPOL_SENS_NADIR.newDataSetRecord(), dataPOL_SENS_NADIR.getRecordCount());
			ghostPolarSensNadirGADS = new GhostPolarSensNadirGADS[polarSensNadirGADS.no_of_records];
			pw.setProgress(2);
			if(Thread.currentThread().isInterrupted())
				return;
		}
		else
		{
			polarSensNadirGADS = null;
			ghostPolarSensNadirGADS = null;
		}

		//////////////////////////
		//
		//  Radiometric sensitivity in Nadir mode
		//
		/////////////////////////
		if((userSelection.isRadiometric()) && userSelection.isNadir())
		{
			DataSet dataRAD_SENS_NADIR = prod.getAds("RAD_SENS_NADIR");
			if (dataRAD_SENS_NADIR == null)
				throw new IllegalArgumentException("Radiance Senesitivity Nadir GADS does not exist in this Product :: Cannot continue ");

			// The nadir radiometric table caches its elevation positions for
			// getRadioMetricRecordIndexForESMPositionNadir.
			nadirRadiometricGADS = new NadirRadiometricGADS(dataRAD_SENS_NADIR.newDataSetRecord(1), dataRAD_SENS_NADIR.getRecordCount());
			ghostNadirRadiometricGADS = new GhostNadirRadiometricGADS[nadirRadiometricGADS.no_of_records];
			pw.setProgress(3);
			if(Thread.currentThread().isInterrupted())
				return;
		}
		else
		{
			nadirRadiometricGADS = null;
			ghostNadirRadiometricGADS = null;
		}

		//////////////////////////
		//
		//  Radiometric sensitivity in Limb and Occultation mode
		//
		/////////////////////////
		if((userSelection.isRadiometric()) && (userSelection.isLimb() || userSelection.isOcculation()))
		{
			DataSet dataRAD_SENS_LIMB = prod.getAds("RAD_SENS_LIMB");
			if (dataRAD_SENS_LIMB == null)
				throw new IllegalArgumentException("Radiance Senesitivity Limb GADS does not exist in this Product :: Cannot continue ");

			// The limb radiometric table caches elevation and azimuth positions for
			// getRadioMetricRecordIndexForPositionLimb.
			radiometricGADS = new RadiometricGADS(dataRAD_SENS_LIMB.newDataSetRecord(1), dataRAD_SENS_LIMB.getRecordCount());
			ghostRadiometricGADS = new GhostRadiometricGADS[radiometricGADS.no_of_records];
			pw.setProgress(4);
			if(Thread.currentThread().isInterrupted())
				return;
		}
		else
		{
			radiometricGADS = null;	
			ghostRadiometricGADS = null;
		}
		
		if(userSelection.isSpectral())
		{
			DataSet dataSPECTRAL_CALIBRATION = null;
			
			// An auxiliary product, when set, replaces the main product only for
			// SPECTRAL_CALIBRATION; SUN_REFERENCE and SPECTRAL_BASE below are always taken from
			// the main product.
			if(userSelection.getSpAuxProduct() != null)
				dataSPECTRAL_CALIBRATION = userSelection.getSpAuxProduct().getAds("SPECTRAL_CALIBRATION");
			else
				dataSPECTRAL_CALIBRATION = prod.getAds("SPECTRAL_CALIBRATION");
			
			if (dataSPECTRAL_CALIBRATION == null)
				throw new IllegalArgumentException("Spectral Calibration Parameters ADS does not exist in this Product :: Cannot continue ");			
			
			// SpectralGADS only binds fields here; its values stay zero until a caller positions
			// it with setIndex.
			spectralGADS = new SpectralGADS(dataSPECTRAL_CALIBRATION.newDataSetRecord(1));
			pw.setProgress(5);
			if(Thread.currentThread().isInterrupted())
				return;

			//////////
			//
			// SunReferenceGADS
			//
			/////////
			DataSet dataSunReferenceGADS = prod.getAds("SUN_REFERENCE");
			if (dataSunReferenceGADS == null)
				throw new IllegalArgumentException("Sun Reference Spectrum GADS does not exist in this Product :: Cannot continue ");
			// Built eagerly: its constructor decodes the whole record immediately.
			sunReferenceGADS = new SunReferenceGADS(dataSunReferenceGADS.newDataSetRecord(1));
			
			//////////
			//
			// PreciseSpectralGADS
			//
			/////////
			DataSet dataPreciseSpectralGADS = prod.getAds("SPECTRAL_BASE");
			if (dataPreciseSpectralGADS == null)
				throw new IllegalArgumentException("Spectral Base GADS does not exist in this Product :: Cannot continue ");
			preciseSpectralGADS = new PreciseSpectralGADS(dataPreciseSpectralGADS.newDataSetRecord(1));
		}
		else
		{
			spectralGADS = null;
			sunReferenceGADS = null;
			preciseSpectralGADS = null;
		}

		if (userSelection.isLeakage())
		{
			DataSet dataLEAKAGE_VARIABLE = null;
			DataSet dataLEAKAGE_CONSTANT = null;
			
			// Both leakage datasets come from the same source. lkaux has to be set here, before
			// either loader is constructed, because their constructors choose field names from it.
			if(userSelection.getLkAuxProduct() != null)
			{
				dataLEAKAGE_VARIABLE = userSelection.getLkAuxProduct().getAds("LEAKAGE_VARIABLE");
				dataLEAKAGE_CONSTANT = userSelection.getLkAuxProduct().getAds("LEAKAGE_CONSTANT");
				lkaux = true;
			}
			else
			{
				dataLEAKAGE_VARIABLE = prod.getAds("LEAKAGE_VARIABLE");
				dataLEAKAGE_CONSTANT = prod.getAds("LEAKAGE_CONSTANT");
			}
						
			if (dataLEAKAGE_VARIABLE == null)
				throw new IllegalArgumentException("Leakage Variable GADS does not exist in this Product :: Cannot continue ");
			
			// Constructing the variable loader also caches the orbit phase of every record.
			leakageVarGADS = new LeakageVarGADS(dataLEAKAGE_VARIABLE.newDataSetRecord(1), dataLEAKAGE_VARIABLE.getRecordCount());
			pw.setProgress(6);
			if(Thread.currentThread().isInterrupted())
				return;

			if (dataLEAKAGE_CONSTANT == null)
				throw new IllegalArgumentException("Leakage Constant GADS does not exist in this Product :: Cannot continue ");

			// The constant table is decoded completely in its constructor.
			leakageConstantGADS = new LeakageConstantGADS(dataLEAKAGE_CONSTANT.newDataSetRecord(1));
			pw.setProgress(7);
			if(Thread.currentThread().isInterrupted())
				return;			
		}
		else
		{
			leakageVarGADS = null;
			leakageConstantGADS = null;
		}
		
		// Loaded regardless of the selection, since getES, getAS and all four index lookups read
		// alpha0_esm and alpha0_asm from it.
		DataSet dataINSTRUMENT_PARAMS = prod.getAds("INSTRUMENT_PARAMS");
		if (dataINSTRUMENT_PARAMS == null)
			throw new IllegalArgumentException("Static Instrument Parameters GADS does not exist in this Product :: Cannot continue ");

		staticGADS = new StaticGADS(dataINSTRUMENT_PARAMS.newDataSetRecord(1));
		pw.setProgress(8);
		if(Thread.currentThread().isInterrupted())
			return;
		
		// One PPG_ETALON dataset serves both the PPG and the etalon selections; an auxiliary
		// product, when set, replaces the main one.
		if (userSelection.isPPG() || userSelection.isElaton())
		{
			DataSet dataPPG_ETALON = null;
			
			if(userSelection.getPeAuxProduct() != null)
			{
				dataPPG_ETALON = userSelection.getPeAuxProduct().getAds("PPG_ETALON");
			}
			else
			{
				dataPPG_ETALON = prod.getAds("PPG_ETALON");
			}
			
			if (dataPPG_ETALON == null)
				throw new IllegalArgumentException("PPG Elaton Parameters GADS does not exist in this Product :: Cannot continue ");
			
			ppgGADS = new PPGGADS(dataPPG_ETALON.newDataSetRecord(1));
			pw.setProgress(10);
			if(Thread.currentThread().isInterrupted())
				return;			
		}
		else
		{
			ppgGADS = null;
		}
	}

	
	

	///////
	//
	// !!!!!!!!!!!!!!!!!!!!!!!!
	// -> Interface to Product GADS
	// !!!!!!!!!!!!!!!!!!!!!!!!
	//
	///////
	
	protected SciaStatesDataSet getStatesADS()
	{
		return statesAds;
	}
	
	/**
	 * Returns the cached ghost for a 1-based record number, creating it on first use. The number
	 * is first nudged toward range: 0 or below becomes 1, and a number above the cache length
	 * drops by one, e.g. with 10 records 11 gives record 10.
	 */
	public final GhostPolarSensLimbGADS getGhostPolarSensLimbGADS(int index) throws IOException
	{
		if(index > ghostPolarSensLimbGADS.length)
			index--;
		if(index <= 0)
			index = 1;
		
		if(ghostPolarSensLimbGADS[index-1] == null)
		{
			ghostPolarSensLimbGADS[index-1] = polarSensLimbGADS.getGhost(index);
		}

		return ghostPolarSensLimbGADS[index-1];		
	}
	
	/**
	 * No range adjustment here: index must be a 1-based record number from 1 up to the record
	 * count.
	 */
	public final GhostPolarSensNadirGADS getGhostPolarSensNadirGADS(int index) throws IOException
	{
		if(ghostPolarSensNadirGADS[index-1] == null)
			ghostPolarSensNadirGADS[index-1] = polarSensNadirGADS.getGhost(index);
		
		return ghostPolarSensNadirGADS[index-1];		
	}

	/**
	 * index must lie in 1..record count; the cache slot is index-1, as in the other getters.
	 */
	public final GhostNadirRadiometricGADS getGhostNadirRadiometricGADS(int index) throws IOException
	{
		if(ghostNadirRadiometricGADS[index-1] == null)
			ghostNadirRadiometricGADS[index-1] = nadirRadiometricGADS.getGhost(index-1);
		
		return ghostNadirRadiometricGADS[index-1];		
	}

	/**
	 * Applies the same range nudging as getGhostPolarSensLimbGADS, here on the limb radiometric
	 * table.
	 */
	public final GhostRadiometricGADS getGhostRadiometricGADS(int index) throws IOException
	{
		if(index > ghostRadiometricGADS.length)
			index--;
		if(index <= 0)
			index = 1;
		
		if(ghostRadiometricGADS[index-1] == null)
			ghostRadiometricGADS[index-1] = radiometricGADS.getGhost(index);
		
		return ghostRadiometricGADS[index-1];		
	}

	/**
	 * Converts a raw elevation mirror reading to an angle: offset minus 360 plus half the reading,
	 * e.g. alpha0_esm 400 and position 10 give 400 - 360 + 5 = 45.
	 */
	public final float getES(float esmPosition)
	{
		// elevation angle of the ESM position, using the static mirror offset
		return staticGADS.alpha0_esm - 360f + 0.5f * esmPosition ;
	}
	
	/**
	 * Azimuth counterpart of getES using alpha0_asm; needs staticGADS loaded.
	 */
	public final float getAS(float asmPosition)
	{	
		return staticGADS.alpha0_asm - 360f + 0.5f * asmPosition;
	}
	
	/**
	 * Finds where the mirror angle falls among the nadir polarisation table's cached elevation
	 * positions and returns the number just before the matching record, at most the record count
	 * minus one.
	 */
	public int getPolarRecordIndexForESMPositionNadir(float esmPosition)
	{
		int i=0;
		// this is the what we really need from the OBM pointing
		float eSMpos = staticGADS.alpha0_esm - 360f + 0.5f * esmPosition ;
		
		float lastesm = 0f;
		float firesm = polarSensNadirGADS.getEsmPosition(1);
		float secesm = polarSensNadirGADS.getEsmPosition(2);
		
		// The table's direction sets the starting bound: a descending table starts from 0 and an
		// ascending one from -100, so the first record is tested against [-100, first] or the
		// range between first and 0.
		if(firesm > secesm)
			lastesm = 0f;
		else
			lastesm = -100f;
		
		
		// Tests each record's interval between the previous position and its own, in whichever
		// order they lie. For an ascending table [-10, 0, 10] and angle 5, records 1 and 2 fail
		// and record 3 matches with [0, 10].
		for(i=1;i<=polarSensNadirGADS.no_of_records;i++)
		{
			float esm = polarSensNadirGADS.getEsmPosition(i);
			if((esm < lastesm)? (eSMpos <= lastesm && eSMpos >= esm): (eSMpos >= lastesm && eSMpos <= esm))
				break;
			lastesm = esm;
		}		
		
		// Steps back one, so the example above returns 2. With no match the loop ends at count+1,
		// and the clamp below then yields count-1.
		i--;
		if(i >= polarSensNadirGADS.no_of_records)
			i = polarSensNadirGADS.no_of_records - 1;
		
		return i;
	}
	
	
	/**
	 * Locates the mirror angles in the limb polarisation grid and returns the 1-based numbers of
	 * the four records around them. The grid is read as groups of records sharing one ESM value,
	 * each group with the same run of ASM values.
	 */
	public int [] getPolarRecordIndexForPositionLimb(float esmPosition, float asmPosition)
	{
		/////////////////////////
		//
		//	esm_pos(gadsarrayindex) = alpha0_esm - 360 + 0.5 * ELEV_MIR_POS (gadsarrayindex)
		//	asm_pos(gadsarrayindex) = alpha0_asm - 360 + 0.5 * AZI_MIR_POS (gadsarrayindex)
		//
		////////////////////////
		float eSMpos = staticGADS.alpha0_esm - 360f + 0.5f * esmPosition;
		float aSMpos = staticGADS.alpha0_asm - 360f + 0.5f * asmPosition;
		int i=0;
		
		// Number of re ocurring ESM's at the start of the records
		int numberRepeatedEsm = 0;
		
		// Counts how many records at the start share their ESM with the next one. For ESM values
		// [1,1,1,2,2,2,3,3,3] the count is 2, so each group is 3 records long.
		for(i=1;i<=polarSensLimbGADS.no_of_records;i++)
		{
			float esm = polarSensLimbGADS.getEsmPosition(i);
			float nextesm = polarSensLimbGADS.getEsmPosition(i+1);		
			
			if(esm != nextesm)
				break;
			
			numberRepeatedEsm++;
		}
		
		// asmIndex stays 0 unless aSMpos lies strictly between two neighbouring ASM values of the
		// first group; an angle equal to a grid value matches neither side.
		int asmIndex =0;
		/////////////
		//
		// look through the ASM that have the same ESM look between different azimuth angles
		//
		////////////
		for(i=1;i<=numberRepeatedEsm;i++)
		{
			float asm = polarSensLimbGADS.getAsmPosition(i);
			float nextasm = polarSensLimbGADS.getAsmPosition(i+1);		
			
			if((asm> aSMpos && aSMpos > nextasm) || (asm< aSMpos && aSMpos < nextasm))
			{
				asmIndex = i;
				break;
			}
		}
		
		// esmIndex likewise stays 0 unless eSMpos lies strictly between two groups' ESM values.
		int esmIndex = 0;
		/////////////
		//
		// look through the ESM that have the same ASM look between different elevation angles
		//
		////////////
		for(i=numberRepeatedEsm+1;i<polarSensLimbGADS.no_of_records;i+=numberRepeatedEsm+1)
		{
			// i visits the last record of each group and compares it with the first record of the
			// next group; with a group size of 3 it checks records 3-4, then 6-7, and so on.
			float esm = polarSensLimbGADS.getEsmPosition(i);
			float nextesm = polarSensLimbGADS.getEsmPosition(i+1);	
			
			if((esm < eSMpos && eSMpos < nextesm) || (nextesm < eSMpos && eSMpos < esm))
			{
				esmIndex = i;
				break;
			}
		}
		
		// With the 3x3 grid above, ASM values 10, 20, 30 repeating, and angles ESM 1.5 and ASM 15,
		// esmIndex is 3 and asmIndex 1. That gives first_index 1 and second_index 5, so the result
		// is [2, 5, 1, 4]: records 1 and 2 at ESM 1, and records 4 and 5 at ESM 2.
		int first_index = (esmIndex - (numberRepeatedEsm+1)) + asmIndex;
		int second_index = (esmIndex) + asmIndex + 1;
		
		int [] index = new int [4];
		index[0] = first_index + 1;
		index[1] = second_index;
		index[2] = first_index;
		index[3] = second_index - 1;	
		return index;
	}

	
	/////////////////////////////////////
	//
	//
	//  !!!!!!!!!!!!!!!!!!!!!!!!!!!
	//
	//	Nadir Part
	//
	//!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	public int getRadioMetricRecordIndexForESMPositionNadir(float esmPosition)
	{
		// Same bracketing search as the polarisation nadir lookup, but without the final step
		// back. For [-20,-10,0,10,20] and angle 5, records 1 to 3 fail and record 4 matches [0,
		// 10], so 4 is returned.
		int i=0;
		float eSMpos = staticGADS.alpha0_esm - 360f + 0.5f * esmPosition;
		
		float lastesm = 0f;
		float firesm = nadirRadiometricGADS.getEsmPosition(1);
		float secesm = nadirRadiometricGADS.getEsmPosition(2);
		
		if(firesm > secesm)
			lastesm = 0f;
		else
			lastesm = -100f;

		for(i=1;i<=nadirRadiometricGADS.no_of_records;i++)
		{
			float esm = nadirRadiometricGADS.getEsmPosition(i);

			if((esm < lastesm)? (eSMpos <= lastesm && eSMpos >= esm): (eSMpos >= lastesm && eSMpos <= esm))
				break;
			lastesm = esm;
		}

		// A match on the first record is moved to 2, and the clamp below keeps the result at most
		// the record count minus one; that also covers a search that finds nothing and ends at
		// count+1.
		if(i==1)
			i=2;
		
		if(i >= nadirRadiometricGADS.no_of_records)
			i = nadirRadiometricGADS.no_of_records - 1;

		return i;
	}


/**
 * Runs the same grid search as getPolarRecordIndexForPositionLimb over the limb radiometric
 * table's cached positions, and returns four 1-based record numbers in the same corner order.
 */
public int [] getRadioMetricRecordIndexForPositionLimb(float esmPosition, float asmPosition)
	{
		/////////////////////////
		//
		//	esm_pos(gadsarrayindex) = alpha0_esm - 360 + 0.5 * ELEV_MIR_POS (gadsarrayindex)
		//	asm_pos(gadsarrayindex) = alpha0_asm - 360 + 0.5 * AZI_MIR_POS (gadsarrayindex)
		//
		////////////////////////

		float eSMpos = staticGADS.alpha0_esm - 360f + 0.5f * esmPosition;
		float aSMpos = staticGADS.alpha0_asm - 360f + 0.5f * asmPosition;
		int i=0;
		
		// Number of re ocurring ESM's at the start of the records
		int numberRepeatedEsm = 0;
		
		for(i=1;i<=radiometricGADS.no_of_records;i++)
		{
			float esm = radiometricGADS.getEsmPosition(i);
			float nextesm = radiometricGADS.getEsmPosition(i+1);		
			
			if(esm != nextesm)
				break;
			
			numberRepeatedEsm++;
		}
		
		int asmIndex =0;
		/////////////
		//
		// look through the ASM that have the same ESM look between different azimuth angles
		//
		////////////
		for(i=1;i<=numberRepeatedEsm;i++)
		{
			float asm = radiometricGADS.getAsmPosition(i);
			float nextasm = radiometricGADS.getAsmPosition(i+1);		
			
			if((asm> aSMpos && aSMpos > nextasm) || (asm< aSMpos && aSMpos < nextasm))
			{
				asmIndex = i;
				break;
			}
		}
		
		int esmIndex = 0;
		/////////////
		//
		// look through the ESM that have the same ASM look between different elevation angles
		//
		////////////
		for(i=numberRepeatedEsm+1;i<radiometricGADS.no_of_records;i+=numberRepeatedEsm+1)
		{
			float esm = radiometricGADS.getEsmPosition(i);
			float nextesm = radiometricGADS.getEsmPosition(i+1);	
			
			if((esm < eSMpos && eSMpos < nextesm) || (nextesm < eSMpos && eSMpos < esm))
			{
				esmIndex = i;
				break;
			}
		}
		
		int first_index = (esmIndex - (numberRepeatedEsm+1)) + asmIndex;
		int second_index = (esmIndex) + asmIndex + 1;
		
		int [] index = new int [4];
		index[0] = first_index + 1;
		index[1] = second_index;
		index[2] = first_index;
		index[3] = second_index - 1;
			

		return index;
	}
	
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		GhostPolarSensLimbGADS
	//
	//		PolarSensLimbGADS
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	
	protected final class GhostPolarSensLimbGADS
	{
		/**
		 * Snapshot of one limb polarisation record: both mirror positions plus the u2/u3 arrays,
		 * copied out of the loader so later repositioning cannot change them.
		 */
		final float elev_mirr_pos;
		final float azi_mirr_pos;
		final float [] u2_limb = new float[8192];
		final float [] u3_limb = new float[8192];
		
		private GhostPolarSensLimbGADS(float elev_mirr_pos, float azi_mirr_pos, float [] u2_limb, float [] u3_limb)
		{
			this.elev_mirr_pos = elev_mirr_pos;
			this.azi_mirr_pos = azi_mirr_pos;			
			System.arraycopy(u2_limb, 0, this.u2_limb, 0, 8192);
			System.arraycopy(u3_limb, 0, this.u3_limb, 0, 8192);
		}
	}
	
	private final class PolarSensLimbGADS
	{
		/**
		 * One record cursor reused for every index; setIndex repositions it and refills the fields
		 * and arrays below.
		 */
		private final DataSetRecord theRecord;

		/**
		 * Number of the last loaded record; 0 means none yet, since record numbers start at 1.
		 */
		int prev_index = 0;
		
		float elev_mirr_pos;
		private final Field.Reference fldelev_mirr_pos;
		/**
		 * Per-record positions cached at construction, slot n-1 for record n, so the grid searches
		 * need no record reads.
		 */
		float[] elev_mirr_poss;
		
		float azi_mirr_pos;
		private final Field.Reference fldazi_mirr_pos;
		float[] azi_mirr_poss;
		
		int no_of_records = 0;
		
		private final float [] u2_limb = new float[8192];
		private final Field.Reference fldu2_limb;
		
		private final float [] u3_limb = new float[8192];
		private final Field.Reference fldu3_limb;
		

		/**
		 * Loads the record and then copies its arrays into a new ghost, so no ghost shares arrays
		 * with the loader or with another ghost.
		 */
		private final GhostPolarSensLimbGADS getGhost(int index) throws IOException
		{
			setIndex(index);
			return new GhostPolarSensLimbGADS(elev_mirr_pos, azi_mirr_pos, u2_limb, u3_limb);			
		}
		
		PolarSensLimbGADS(DataSetRecord therecord, int no_of_records) throws IOException 
		{
			this.no_of_records = no_of_records;
			theRecord = therecord;
			
			fldelev_mirr_pos = theRecord.getField("elev_mirr_pos");
			fldazi_mirr_pos = theRecord.getField("azi_mirr_pos");
			
			fldu2_limb = theRecord.getField("u2_limb");
			fldu3_limb = theRecord.getField("u3_limb");
			
			elev_mirr_poss = new float[no_of_records];
			azi_mirr_poss = new float[no_of_records];
			
			//////////////////
			//
			// in Limb we will use the ESMS a lot
			// so we will cache them for easy 
			// access later
			//
			//////////////////
			for(int i=1;i<=no_of_records;i++)
			{		
				// Walks every record once to fill the position caches. This leaves the cursor on
				// the last record while prev_index stays 0, so the first setIndex still reloads.
				theRecord.setRecordIndex(i);
				elev_mirr_poss[i-1] = loadFloatFlValue(fldelev_mirr_pos, 0 , flbuffer);
				azi_mirr_poss[i-1] = loadFloatFlValue(fldazi_mirr_pos, 0 , flbuffer);
			}
		}		
		
		private void setIndex(int index) throws IOException
		{
			// Skips all reads when the requested record is already loaded.
			if(index == prev_index)
				return;
			
			theRecord.setRecordIndex(index);
			elev_mirr_pos = loadFloatFlValue(fldelev_mirr_pos, 0 , flbuffer);
			azi_mirr_pos = loadFloatFlValue(fldazi_mirr_pos, 0 , flbuffer);
			
			loadFloatFlValues(fldu2_limb, 8192, flbuffer, u2_limb);
			loadFloatFlValues(fldu3_limb, 8192, flbuffer, u3_limb);
			
			prev_index = index;
		}		

		/**
		 * Takes a 1-based record number and reads the cache, not the record.
		 */
		private float getEsmPosition(int index)
		{
			return elev_mirr_poss[index-1];
		}

		private float getAsmPosition(int index)
		{
			return azi_mirr_poss[index-1];
		}
	}
	
	
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		GhostPolarSensNadirGADS
	//
	//		PolarSensNadirGADS
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	protected final class GhostPolarSensNadirGADS
	{
		/**
		 * Snapshot holding only the elevation position and the u2/u3 nadir arrays of one record.
		 */
		final float elev_mirr_pos;
		final float [] u2_nad = new float[8192];
		final float [] u3_nad = new float[8192];
		
		private GhostPolarSensNadirGADS(float elev_mirr_pos, float [] u2_nad, float [] u3_nad)
		{
			this.elev_mirr_pos = elev_mirr_pos;
			
			System.arraycopy(u2_nad, 0, this.u2_nad, 0, 8192);
			System.arraycopy(u3_nad, 0, this.u3_nad, 0, 8192);
		}
	}

	private final class PolarSensNadirGADS
	{
		private final DataSetRecord theRecord;

		int prev_index = 0;
		
		float elev_mirr_pos;
		float[] elev_mirr_poss;
		

		private final float [] u2_nad = new float[8192];
		private final Field.Reference fldu2_nad;

		private final float [] u3_nad = new float[8192];
		private final Field.Reference fldu3_nad;		
		
		private final int no_of_records;
		

		private final GhostPolarSensNadirGADS getGhost(int index) throws IOException
		{
			setIndex(index);
			return new GhostPolarSensNadirGADS(elev_mirr_pos, u2_nad, u3_nad);
		}
		
		PolarSensNadirGADS(DataSetRecord therecord, int no_of_records) throws IOException 
		{
			this.no_of_records = no_of_records;
			theRecord = therecord;
			
			// This field is needed only to fill the position cache, so it stays local to the
			// constructor.
			Field.Reference fldelev_mirr_pos = theRecord.getField("elev_mirr_pos");
			fldu2_nad = theRecord.getField("u2_nad");
			fldu3_nad = theRecord.getField("u3_nad");
			
			elev_mirr_poss = new float[no_of_records];
			
			//////////////////
			//
			// cache the ESM positions for easy 
			// access later
			//
			//////////////////
			for(int i=1;i<=no_of_records;i++)
			{		
				theRecord.setRecordIndex(i);
				// Read through the typed value and a FloatNumber cast rather than raw FloatFl
				// decoding.
				elev_mirr_poss[i-1] = ((FloatNumber)fldelev_mirr_pos.getValue(0)).floatValue();
			}		
		}		
		
		private final void setIndex(int index) throws IOException
		{
			if(index == prev_index)
				return;
			
			theRecord.setRecordIndex(index);

			// Elevation comes from the cache rather than from the record, so only the two arrays
			// are decoded here.
			if(elev_mirr_poss != null)
				elev_mirr_pos = elev_mirr_poss[index-1];				
			loadFloatFlValues(fldu2_nad, 8192, flbuffer, u2_nad);
			loadFloatFlValues(fldu3_nad, 8192, flbuffer, u3_nad);
			
			prev_index = index;
		}
		
		private final float getEsmPosition(int index)
		{
			return elev_mirr_poss[index-1];
		}
	}
	
	
	
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		GhostNadirRadiometricGADS
	//
	//		NadirRadiometricGADS
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	protected class GhostNadirRadiometricGADS
	{
		/**
		 * Snapshot of one nadir radiometric record: its elevation position and a copy of its
		 * sensitivity array.
		 */
		final float elev_mirr_pos;
		final float [] rad_sen = new float[8192];
		
		private GhostNadirRadiometricGADS(float elev_mirr_pos, float [] rad_sen)
		{
			this.elev_mirr_pos = elev_mirr_pos;
			
			System.arraycopy(rad_sen, 0, this.rad_sen, 0, 8192);
		}
	}
	
	private final class NadirRadiometricGADS
	{
		/**
		 * One record cursor, the cached elevation positions and a single per-pixel sensitivity
		 * array refilled by setIndex.
		 */
		private final DataSetRecord theRecord;

		int prev_index = 0;
		
		float elev_mirr_pos;
		private final Field.Reference fldelev_mirr_pos;
		float[] elev_mirr_poss;
		
		int no_of_records = 0;
		
		private final float [] rad_sen = new float[8192];
		private final Field.Reference fldrad_sen;

		private final GhostNadirRadiometricGADS getGhost(int index) throws IOException
		{
			setIndex(index);
			return new GhostNadirRadiometricGADS(elev_mirr_pos, rad_sen);
		}
		
		NadirRadiometricGADS(DataSetRecord therecord, int no_of_records) throws IOException 
		{
			this.no_of_records = no_of_records;
			theRecord = therecord;
			
			fldelev_mirr_pos = theRecord.getField("elev_mirr_pos");
 			fldrad_sen = theRecord.getField("rad_sen");
 			
			elev_mirr_poss = new float[no_of_records];
			
			//////////////////
			//
			// cache the ESM positions for easy 
			// access later
			//
			//////////////////
			for(int i=1;i<=no_of_records;i++)
			{		
				theRecord.setRecordIndex(i);
				// Fills the cache in record order, slot i-1 for record i, which getEsmPosition
				// reads back.
				elev_mirr_poss[i-1] = loadFloatFlValue(fldelev_mirr_pos, 0 , flbuffer);
			}
		}		
		
		private final void setIndex(int index) throws IOException
		{
			if(index == prev_index)
				return;
			
			theRecord.setRecordIndex(index);
			elev_mirr_pos = loadFloatFlValue(fldelev_mirr_pos, 0 , flbuffer);
			loadFloatFlValues(fldrad_sen, 8192, flbuffer, rad_sen);

			prev_index = index;
		}		
		
		private final float getEsmPosition(int index)
		{
			return elev_mirr_poss[index-1];
		}
	}
	
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		GhostRadiometricGADS
	//
	//		RadiometricGADS
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
			
	protected final class GhostRadiometricGADS
	{
		/**
		 * Snapshot of one limb radiometric record with both mirror positions and a copy of
		 * rad_sen.
		 */
		final float elev_mirr_pos;
		final float azi_mirr_pos;
		final float [] rad_sen = new float[8192];
		
		private GhostRadiometricGADS(float elev_mirr_pos, float azi_mirr_pos, float [] rad_sen)
		{
			this.elev_mirr_pos = elev_mirr_pos;
			this.azi_mirr_pos = azi_mirr_pos;
			
			System.arraycopy(rad_sen, 0, this.rad_sen, 0, 8192);
		}
	}
	
	private final class RadiometricGADS
	{
		/**
		 * Caches elevation and azimuth for every record for the grid search, and decodes rad_sen
		 * only on setIndex.
		 */
		private final DataSetRecord theRecord;
		
		int no_of_records = 0;
		
		float[] elev_mirr_poss; 
		float[] azi_mirr_poss;

		int prev_index = 0;
		
		private float elev_mirr_pos;
		private final Field.Reference fldelev_mirr_pos;
		
		private float azi_mirr_pos;
		private final Field.Reference fldazi_mirr_pos;

		private final float [] rad_sen = new float[8192];
		private final Field.Reference fldrad_sen;

		private final GhostRadiometricGADS getGhost(int index) throws IOException
		{
			setIndex(index);
			return new GhostRadiometricGADS(elev_mirr_pos, azi_mirr_pos, rad_sen);
		}
		
		RadiometricGADS(DataSetRecord therecord, int no_of_records) throws IOException 
		{
			this.no_of_records = no_of_records;
			theRecord = therecord;
			
			fldelev_mirr_pos = theRecord.getField("elev_mirr_pos");
			fldazi_mirr_pos = theRecord.getField("azi_mirr_pos");
			fldrad_sen = theRecord.getField("rad_sen");
			
			elev_mirr_poss = new float[no_of_records];
			azi_mirr_poss = new float[no_of_records];
			
			//////////////////
			//
			// in Limb we will use the ESMS a lot
			// so we will cache them for easy 
			// access later
			//
			//////////////////
			for(int i=1;i<=no_of_records;i++)
			{		
				theRecord.setRecordIndex(i);
				elev_mirr_poss[i-1] = loadFloatFlValue(fldelev_mirr_pos, 0 , flbuffer);
				azi_mirr_poss[i-1] = loadFloatFlValue(fldazi_mirr_pos, 0 , flbuffer);
			}
		}		
		
		private final void setIndex(int index) throws IOException
		{
			if(index == prev_index)
				return;
			
			theRecord.setRecordIndex(index);
			elev_mirr_pos = loadFloatFlValue(fldelev_mirr_pos, 0 , flbuffer);
			azi_mirr_pos = loadFloatFlValue(fldazi_mirr_pos, 0 , flbuffer);
			// The per-pixel array is decoded only after the cursor has moved, so it always matches
			// the two positions read just above.
			loadFloatFlValues(fldrad_sen,8192, flbuffer, rad_sen);

			prev_index = index;
		}

		private final float getEsmPosition(int index)
		{
			return elev_mirr_poss[index-1];
		}

		private final float getAsmPosition(int index)
		{
			return azi_mirr_poss[index-1];
		}
	}
	
	
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		SpectralGADS
	//
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	protected final class SpectralGADS
	{
		/**
		 * The constructor only binds fields, so every value is zero until setIndex positions a
		 * record. It has no prev_index check, so every call rereads the record.
		 */
		private final DataSetRecord theRecord;

		float orb_phase;
		private final Field.Reference fldorb_phase;
			
		final float [] coeff = new float[40];
		private final Field.Reference fldcoeff;

		final int [] num_lines = new int[8];
		private final Field.Reference fldnum_lines;

		final float [] cal_err = new float[8];
		private final Field.Reference fldcal_err;
		
		private SpectralGADS(DataSetRecord therecord)
		{
			theRecord = therecord;
			
			fldorb_phase = theRecord.getField("orb_phase");
			
			fldcoeff = theRecord.getField("coeff");
			
			fldnum_lines = theRecord.getField("num_lines");
			
			fldcal_err = theRecord.getField("cal_err");
		}		
		
		protected final void setIndex(int index) throws IOException
		{
			theRecord.setRecordIndex(index);
			
			orb_phase  = loadFloatFlValue(fldorb_phase, 0 , flbuffer);
			
			// coeff, num_lines and cal_err are read through getDoubleValue and narrowed by cast;
			// the int cast of num_lines truncates toward zero.
			for(int i=0;i < 40;i++)
				coeff[i] = (float)fldcoeff.getDoubleValue(i);

			for(int i=0;i < 8;i++)
			{
				num_lines[i] = (int)fldnum_lines.getDoubleValue(i);
				cal_err[i] = (float)fldcal_err.getDoubleValue(i);
			}
		}		
	}
	
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		LeakageVarGADS
	//
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	protected final class LeakageVarGADS
	{
		/**
		 * Leakage table with a record cursor, orbit phases cached for every record, and per-record
		 * arrays decoded on setIndex.
		 */
		private final DataSetRecord datarecord;
		
		float orb_phase;
		private final Field.Reference fldorb_phase;

		int prev_index = 0;
		
		float [] orb_phases;
		
		final float [] obm_det_pmd = new float[10];
		private final Field.Reference fldobm_det_pmd;

		final float [] leak_var = new float[THREE_CHANNELS];
		private final Field.Reference fldleak_var;

		final float [] err_leak_var = new float[THREE_CHANNELS];
		private final Field.Reference flderr_leak_var;

		final float [] sol_stray = new float[8192];
		private final Field.Reference fldsol_stray;

		final float [] err_sol_stray = new float[8192];
		private final Field.Reference flderr_sol_stray;

		final float [] pmd_stray= new float[7];
		private final Field.Reference fldpmd_stray;
	
		final float [] err_pmd_stray= new float[7];
		private final Field.Reference flderr_pmd_stray;

		final float [] pmd_off_var= new float[2];
		private final Field.Reference fldpmd_off_var;

		int no_of_records = 0;
		
		final float [] err_pmd_off_var= new float[2];
		private final Field.Reference flderr_pmd_off_var;
	
		private LeakageVarGADS(DataSetRecord theRecord, int no_of_records) throws IOException
		{
			this.no_of_records = no_of_records;
			this.datarecord = theRecord;
			
			// lkaux selects the auxiliary product's field names; both layouts fill the same
			// arrays, so callers see one shape either way.
			if(lkaux)
			{
				fldorb_phase = theRecord.getField("orb_phase");
				fldobm_det_pmd = theRecord.getField("obm_det_pmd");
				fldleak_var = theRecord.getField("frac_leak_charg_6_8");
				flderr_leak_var = theRecord.getField("err_frack_leak_charg");
				
				fldsol_stray = theRecord.getField("sol_straylt_azi_mir");
				flderr_sol_stray = theRecord.getField("err_sol_straylt");
				
				fldpmd_stray = theRecord.getField("straylt_offset_pmd");
				flderr_pmd_stray = theRecord.getField("err_straylt_offset_pmd");
				
				fldpmd_off_var = theRecord.getField("var_frac_pmd_d_offset_5_6");
				flderr_pmd_off_var = theRecord.getField("err_on_var_frac_pmd_offset");
			}
			else
			{
				fldorb_phase = theRecord.getField("orb_phase");
				fldobm_det_pmd = theRecord.getField("obm_det_pmd");
				fldleak_var = theRecord.getField("leak_var");
				flderr_leak_var = theRecord.getField("err_leak_var");
				
				fldsol_stray = theRecord.getField("sol_stray");
				flderr_sol_stray = theRecord.getField("err_sol_stray");
				
				fldpmd_stray = theRecord.getField("pmd_stray");
				flderr_pmd_stray = theRecord.getField("err_pmd_stray");
				
				fldpmd_off_var = theRecord.getField("pmd_off_var");
				flderr_pmd_off_var = theRecord.getField("err_pmd_off_var");
			}
			
			// Orbit phases of all records are cached up front, so getOrbPhase needs no record
			// reads.
			orb_phases = new float[no_of_records];
			for(int i=1;i<=no_of_records;i++)
			{		
				datarecord.setRecordIndex(i);
				orb_phases[i-1] = (float)fldorb_phase.getDoubleValue(0);
			}
		}		
		

		/**
		 * Decodes every array of one record. Each loadFloatFlValues call needs a FloatFl field,
		 * and one with another type throws.
		 */
		protected final void setIndex(int index) throws IOException
		{	
			if(index == prev_index)
				return;
			
			datarecord.setRecordIndex(index);
			
			orb_phase  = loadFloatFlValue(fldorb_phase, 0 , flbuffer);
			loadFloatFlValues(fldobm_det_pmd, 10, flbuffer, obm_det_pmd);
			loadFloatFlValues(fldleak_var, THREE_CHANNELS, flbuffer, leak_var);
			loadFloatFlValues(flderr_leak_var, THREE_CHANNELS, flbuffer, err_leak_var);
			loadFloatFlValues(fldsol_stray, 8192, flbuffer, sol_stray);
			loadFloatFlValues(flderr_sol_stray, 8192, flbuffer, err_sol_stray);
			loadFloatFlValues(fldpmd_stray, 7, flbuffer, pmd_stray);
			loadFloatFlValues(flderr_pmd_stray, 7, flbuffer, err_pmd_stray);
			loadFloatFlValues(fldpmd_off_var, 2, flbuffer, pmd_off_var);
			loadFloatFlValues(flderr_pmd_off_var, 2, flbuffer, err_pmd_off_var);
			
			prev_index = index;
		}

		/**
		 * Takes a 1-based record number and reads the orbit phase cache.
		 */
		protected final float getOrbPhase(int index) throws IOException
		{
			return orb_phases[index - 1];
		}

		/**
		 * Used only by copy(): its record and field references are null, so the result is a value
		 * holder and must not be repositioned.
		 */
		private LeakageVarGADS()
		{
			datarecord = null;
			fldorb_phase = null;
			fldobm_det_pmd = null;
			fldleak_var = null;
			flderr_leak_var = null;
			fldsol_stray = null;
			flderr_sol_stray = null;
			fldpmd_stray = null;
			flderr_pmd_stray = null;
			fldpmd_off_var = null;
			flderr_pmd_off_var = null;
		}
		
		/**
		 * Detached snapshot of the current record's orbit phase and arrays; orb_phases and
		 * no_of_records are not carried over.
		 */
		protected final LeakageVarGADS copy()
		{
			LeakageVarGADS temp = new LeakageVarGADS();

			temp.orb_phase = this.orb_phase ;
			System.arraycopy(this.obm_det_pmd, 0, temp.obm_det_pmd, 0, this.obm_det_pmd.length);
			System.arraycopy(this.leak_var, 0, temp.leak_var, 0, this.leak_var.length);
			System.arraycopy(this.err_leak_var, 0, temp.err_leak_var, 0, this.err_leak_var.length);
			System.arraycopy(this.sol_stray, 0, temp.sol_stray, 0, this.sol_stray.length);
			System.arraycopy(this.err_sol_stray, 0, temp.err_sol_stray, 0, this.err_sol_stray.length);
			System.arraycopy(this.pmd_stray, 0, temp.pmd_stray, 0, this.pmd_stray.length);
			System.arraycopy(this.err_pmd_stray, 0, temp.err_pmd_stray, 0, this.err_pmd_stray.length);
			System.arraycopy(this.pmd_off_var, 0, temp.pmd_off_var, 0, this.pmd_off_var.length);
			System.arraycopy(this.err_pmd_off_var, 0, temp.err_pmd_off_var, 0, this.err_pmd_off_var.length);
			
			return temp;
		}
		
	}
	

	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		LeakageConstantGADS
	//
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	protected final class LeakageConstantGADS
	{				
		/**
		 * Single-record table decoded completely in the constructor; there is no record index to
		 * change.
		 */
		final float [] fpn_const = new float[8192];
		private final Field.Reference fldfpn_const;
		
		final float [] err_fpn_const = new float[8192];
		private final Field.Reference flderr_fpn_const;

		final float [] leak_const = new float[8192];
		private final Field.Reference fldleak_const;

		final float [] err_leak_const = new float[8192];
		private final Field.Reference flderr_leak_const;

		final float [] pmd_off_const = new float[14];
		private final Field.Reference fldpmd_off_const;

		final float [] err_pmd_off_const = new float[14];
		private final Field.Reference flderr_pmd_off_const;
	
		final float [] mean_noise = new float[8192];
		private final Field.Reference fldmean_noise;

		
		private LeakageConstantGADS(DataSetRecord theRecord)
		{
			// mean_noise has the same name in both layouts, while the other six fields are renamed
			// in the auxiliary one.
			if(lkaux)
			{
				fldfpn_const = theRecord.getField("frac_fpn");
				flderr_fpn_const = theRecord.getField("err_frac_fpn");
				
				fldleak_const = theRecord.getField("frac_leak_curr");
				flderr_leak_const = theRecord.getField("err_frac_leak_curr");
				
				fldpmd_off_const = theRecord.getField("frac_pmd_d_offset_7");
				flderr_pmd_off_const = theRecord.getField("err_pmd_offset");
				
				fldmean_noise = theRecord.getField("mean_noise");				
			}
			else
			{
				fldfpn_const = theRecord.getField("fpn_const");
				flderr_fpn_const = theRecord.getField("err_fpn_const");
				
				fldleak_const = theRecord.getField("leak_const");
				flderr_leak_const = theRecord.getField("err_leak_const");
				
				fldpmd_off_const = theRecord.getField("pmd_off_const");
				flderr_pmd_off_const = theRecord.getField("err_pmd_off_const");
				
				fldmean_noise = theRecord.getField("mean_noise");			
			
			}
			setIndex();
		}		
		
		private final void setIndex()
		{
			loadFloatFlValues(fldfpn_const, 8192, flbuffer, fpn_const);
			loadFloatFlValues(flderr_fpn_const, 8192, flbuffer, err_fpn_const);			
			loadFloatFlValues(fldleak_const, 8192, flbuffer, leak_const);
			loadFloatFlValues(flderr_leak_const,8192, flbuffer, err_leak_const);			
			loadFloatFlValues(fldmean_noise,8192, flbuffer, mean_noise);
			loadFloatFlValues(fldpmd_off_const,14, flbuffer, pmd_off_const);
			loadFloatFlValues(flderr_pmd_off_const,14, flbuffer, err_pmd_off_const);			
		}		
	}
	
	
	/////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		PreciseSpectralGADS
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	/////////////////////////////////

	protected final class PreciseSpectralGADS
	{
		/**
		 * Per-pixel wavelengths decoded once at construction.
		 */
		final float [] wvlen_det_pix = new float[8192];
		private final Field.Reference fldwvlen_det_pix;

		private PreciseSpectralGADS(DataSetRecord record)
		{
			fldwvlen_det_pix = record.getField("wvlen_det_pix");
			setIndex();
		}		
		
		private final void setIndex()
		{
			loadFloatFlValues(fldwvlen_det_pix, 8192, flbuffer, wvlen_det_pix);
		}
	}
	
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		SunReferenceGADS
	//
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	protected final class SunReferenceGADS
	{
		/**
		 * Reference spectrum and its wavelengths decoded once at construction.
		 */
		final float [] mean_ref_spec = new float[8192];
		private final Field.Reference fldmean_ref_spec;

		final float [] wvlen_sun_meas = new float[8192];
		private final Field.Reference fldwvlen_sun_meas;

		private SunReferenceGADS(DataSetRecord therecord)
		{
			fldmean_ref_spec = therecord.getField("mean_ref_spec");
			fldwvlen_sun_meas = therecord.getField("wvlen_sun_meas");
			
			setIndex();
		}		
		
		protected final void setIndex()
		{
			loadFloatFlValues(fldmean_ref_spec, 8192, flbuffer, mean_ref_spec);
			loadFloatFlValues(fldwvlen_sun_meas, 8192, flbuffer, wvlen_sun_meas);
		}
	}
	

	
	
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		StatesGADS
	//		ClusterCon
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	/**
	 * State Dataset: reads the records of the STATES ADS of the product,
	 * including the cluster configuration of each state.
	 */
	protected final class StatesGADS
	{
		/**
		 * One cursor over the STATES records; setIndex copies the current state's scalars and
		 * arrays into the fields below.
		 */
		private final DataSetRecord theStateRecord;
		/**
		 * 0 means no state loaded yet, so any first setIndex with another number reads the record.
		 */
		int prev_index = 0;
		
		/**
		 * The record's raw byte buffer as of the last setIndex.
		 */
		protected byte [] dsData;
		
		/**
		 * Shared cluster reader bound to the same record, so it follows whichever state the cursor
		 * is on.
		 */
		protected final ClusterCon clusterCon;
	    private int index;
		protected UtcTransport dsr_time;
		protected final Field.Reference flddsr_time;
		
		protected final Field.Reference fldorb_phase;
		protected float orb_phase;
		
		protected final Field.Reference flddur_scan_phase;
		protected int dur_scan_phase;

		protected final Field.Reference fldstate_id;
		protected int  state_id;

		protected final Field.Reference fldmeas_cat;
		protected int  meas_cat;
		
		protected final Field.Reference fldnum_clus;
		protected int  num_clus;
		
		protected final Field.Reference fldnum_rep_geo;
		protected int  num_rep_geo;
	
		protected final Field.Reference fldnum_pmd;
		protected int  num_pmd;
		
		protected final Field.Reference fldnum_diff_intg_times;
		protected int  num_diff_intg_times;

		protected final Field.Reference fldintg_times;
		protected int [] intg_times;
		
		private final Field.Reference fldlongest_intg_time;
		protected int  longest_intg_time;

		private final Field.Reference fldnum_dsr;
		protected int  num_dsr;

		protected int [] num_pol_per_intg;
		protected final Field.Reference fldnum_pol_per_intg;
		
		protected int  num_pol;
		private final Field.Reference fldnum_pol;
		
		private StatesGADS(SciaStatesDataSet statesAds)
		{
			theStateRecord = statesAds.newDataSetRecord();
			
			flddsr_time = theStateRecord.getField("dsr_time");
			fldstate_id = theStateRecord.getField("state_id");
			fldnum_rep_geo = theStateRecord.getField("num_rep_geo");
			
			fldmeas_cat = theStateRecord.getField("meas_cat");
			fldlongest_intg_time = theStateRecord.getField("longest_intg_time");

			fldorb_phase = theStateRecord.getField("orb_phase");
			flddur_scan_phase = theStateRecord.getField("dur_scan_phase");

			fldnum_clus = theStateRecord.getField("num_clus");
			
			fldnum_pmd = theStateRecord.getField("num_pmd");

			///////////////
			//
			// Integration times arrays
			//
			//////////////
			fldnum_diff_intg_times = theStateRecord.getField("num_diff_intg_times");
			fldintg_times = theStateRecord.getField("intg_times");
			
			fldnum_pol_per_intg = theStateRecord.getField("num_pol_per_intg");
			fldnum_pol = theStateRecord.getField("num_pol");
			fldnum_dsr = theStateRecord.getField("num_dsr");

			// Built on the same record as the state fields, so cluster reads use the state
			// selected by setIndex.
			clusterCon = new ClusterCon(theStateRecord);
		}		

		/**
		 * Repositions the one shared ClusterCon and returns it; its values change with the next
		 * call, so callers keep them with copy().
		 */
		protected 	ClusterCon getCluster(int index)
		{
			clusterCon.setIndex(index);
			return clusterCon;
		}

		protected final void setIndex(int index) throws IOException
		{
			if(prev_index == index)
				return;
			
			theStateRecord.setRecordIndex(index);
			this.index = index;
			
			// Resets the cluster reader to cluster 0 of the new state, so its fields never hold
			// values from the previous state.
			clusterCon.setIndex(0);
			
			state_id = (int)fldstate_id.getDoubleValue(0);
			meas_cat = (int)fldmeas_cat.getDoubleValue(0);
			
			num_rep_geo = (int)fldnum_rep_geo.getDoubleValue(0);
			longest_intg_time = (int)fldlongest_intg_time.getDoubleValue(0);
			orb_phase = loadFloatFlValue(fldorb_phase, 0 , flbuffer);
			dur_scan_phase = (int)flddur_scan_phase.getDoubleValue(0);
			
			num_clus = (int)fldnum_clus.getDoubleValue(0);
			
			num_pmd = (int)fldnum_pmd.getDoubleValue(0);
			
			num_pol = (int)fldnum_pol.getDoubleValue(0);
			
			num_diff_intg_times = (int)fldnum_diff_intg_times.getDoubleValue(0);
			// Fresh arrays for each state, sized by this state's count; a count of 0 gives empty
			// arrays and the loops below do nothing.
			intg_times = new int [num_diff_intg_times];
			num_pol_per_intg = new int [num_diff_intg_times];

			num_dsr = (int)fldnum_dsr.getDoubleValue(0);

			dsData = theStateRecord.getData();
			
			for(int i=0;i<num_diff_intg_times;i++)
				num_pol_per_intg[i] = (int)fldnum_pol_per_intg.getDoubleValue(i);
			
			for(int i=0;i<num_diff_intg_times;i++)
				intg_times[i] = (int)fldintg_times.getDoubleValue(i);
			

			prev_index = index;
		}		
	}
	
	
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		StaticGADS
	//
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	protected final class StaticGADS
	{
		/**
		 * All values are read once in the constructor through typed getValue casts; a value of
		 * another class would throw ClassCastException.
		 */
		private final Field.Reference fldds_n_phases;
		protected int ds_n_phases;
		
		private final Field.Reference fldds_phase_boundaries;
		protected float [] ds_phase_boundaries;
		
		private final Field.Reference fldlc_stray_index;
		protected float lc_stray_index;
		
		private final Field.Reference fldlc_harm_order;
		protected int lc_harm_order;

		private final Field.Reference fldppg_error;
		protected float ppg_error;
		
		private final Field.Reference fldstray_error;
		protected float  stray_error;
		
		private final Field.Reference fldds_poly_order;
		protected int ds_poly_order;
		
		private final Field.Reference flddo_var_lc_cha;
		protected String do_var_lc_cha;

		private final Field.Reference flddo_stray_lc_cha;
		protected String do_stray_lc_cha;

		private final Field.Reference flddo_var_lc_pmd;
		protected String do_var_lc_pmd;
		
		private final Field.Reference flddo_stray_lc_pmd;
		protected String do_stray_lc_pmd;
		
		private final Field.Reference fldelectrons_bu;
		protected float [] electrons_bu = new float[8];

		private final Field.Reference fldlambda_end_gdf;
		protected float lambda_end_gdf;
		
		private final Field.Reference flddo_pol_point;
		protected String do_pol_point;
		

		private final Field.Reference flddo_use_limb_dark;
		protected String do_use_limb_dark;
		
		private final Field.Reference flddo_pixelwise;
		protected String do_pixelwise;

		private final Field.Reference fldsp_n_phases;
		protected int sp_n_phases;
		
		//Scia Mirror Offsets
		private final Field.Reference fldalpha0_asm;
		protected float alpha0_asm;
		private final Field.Reference fldalpha0_esm;
		protected float alpha0_esm;
		
		private StaticGADS(DataSetRecord staticdsr) throws IOException
		{
			fldds_n_phases = staticdsr.getField("ds_n_phases");
			fldsp_n_phases = staticdsr.getField("sp_n_phases");
			fldds_phase_boundaries = staticdsr.getField("ds_phase_boundaries");
			fldppg_error = staticdsr.getField("ppg_error");
			fldstray_error = staticdsr.getField("stray_error");
			fldlc_stray_index = staticdsr.getField("lc_stray_index");
			fldlc_harm_order = staticdsr.getField("lc_harm_order");
			fldds_poly_order = staticdsr.getField("ds_poly_order");
			flddo_var_lc_cha = staticdsr.getField("do_var_lc_cha");
			flddo_stray_lc_cha = staticdsr.getField("do_stray_lc_cha");
			flddo_var_lc_pmd = staticdsr.getField("do_var_lc_pmd");
			flddo_stray_lc_pmd = staticdsr.getField("do_stray_lc_pmd");
			fldelectrons_bu = staticdsr.getField("electrons_bu");
			fldlambda_end_gdf = staticdsr.getField("lambda_end_gdf");
			flddo_pol_point = staticdsr.getField("do_pol_point");
			flddo_use_limb_dark = staticdsr.getField("do_use_limb_dark");
			flddo_pixelwise = staticdsr.getField("do_pixelwise");
			
			fldalpha0_asm = staticdsr.getField("alpha0_asm");
			fldalpha0_esm = staticdsr.getField("alpha0_esm");
			
			setIndex();
		}		

		private final void setIndex()
		{
			ds_n_phases = ((IntegerNumber)fldds_n_phases.getValue(0)).intValue();
			
			sp_n_phases = ((IntegerNumber)fldsp_n_phases.getValue(0)).intValue();
					
			// Sized by ds_n_phases, which therefore has to be read first.
			ds_phase_boundaries = new float[ds_n_phases];
			for(int i=0;i<ds_n_phases;i++)
				ds_phase_boundaries[i] = ((FloatNumber)fldds_phase_boundaries.getValue(i)).floatValue();
			
			lc_stray_index = ((FloatNumber)fldlc_stray_index.getValue(0)).floatValue();
			ppg_error= ((FloatNumber)fldppg_error.getValue(0)).floatValue();
			stray_error= ((FloatNumber)fldstray_error.getValue(0)).floatValue();
			lc_harm_order = ((IntegerNumber)fldlc_harm_order.getValue(0)).intValue();			
			ds_poly_order = ((IntegerNumber)fldds_poly_order.getValue(0)).intValue();			

			for(int i=0;i<8;i++)
				electrons_bu[i] = ((FloatNumber)fldelectrons_bu.getValue(i)).floatValue();
			
			lambda_end_gdf = ((FloatNumber)fldlambda_end_gdf.getValue(0)).floatValue();			

			// Mirror offsets read here feed getES, getAS and the four record index lookups.
			alpha0_asm = ((FloatNumber)fldalpha0_asm.getValue(0)).floatValue();			
			alpha0_esm = ((FloatNumber)fldalpha0_esm.getValue(0)).floatValue();

			// Flag fields are kept as the ASCII strings read from the record.
			do_var_lc_cha = ((AsciiString)flddo_var_lc_cha.getValue(0)).getValue();
			do_stray_lc_cha = ((AsciiString)flddo_stray_lc_cha.getValue(0)).getValue();
			do_var_lc_pmd = ((AsciiString)flddo_var_lc_pmd.getValue(0)).getValue();
			do_stray_lc_pmd = ((AsciiString)flddo_stray_lc_pmd.getValue(0)).getValue();
			
			do_pixelwise = ((AsciiString)flddo_pixelwise.getValue(0)).getValue();
			do_pol_point = ((AsciiString)flddo_pol_point.getValue(0)).getValue();
			do_use_limb_dark = ((AsciiString)flddo_use_limb_dark.getValue(0)).getValue();
		}		
	}
	
	
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		ClusterCon
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	protected final class ClusterCon
	{
		/**
		 * Reader for the clus_config entries of the current state record; StatesGADS resets it to
		 * cluster 0, so cluster numbers start at 0.
		 */
		private final Field.Reference fldcluster_id;
		protected int cluster_id;

		private final Field.Reference fldchan_num;
		protected int  chan_num;
		
		private final Field.Reference fldstart_pix;
		protected int  start_pix;
		
		private final Field.Reference fldclus_len;
		protected int  clus_len;
		
		private final Field.Reference fldpet;
		protected float  pet;
		
		private final Field.Reference fldintgr_time;
		protected int  intgr_time;
		
		private final Field.Reference fldcoadd_factor;
		protected int  coadd_factor;
		
		private final Field.Reference fldnum_readouts;
		protected int  num_readouts;
		

		int prev_index = -1;

		Field.Reference fldclus_data_type;
		protected int clus_data_type; 
		
		
		/**
		 * Field-less constructor used only by copy(); its references are null, so the result
		 * cannot read clusters.
		 */
		private ClusterCon() {
			fldcluster_id = null;
			fldchan_num = null;
			fldstart_pix = null;
			fldclus_len = null;
			fldpet = null;
			fldintgr_time = null;
			fldcoadd_factor = null;
			fldnum_readouts = null;
		}

		/**
		 * Detached value copy, needed because getCluster returns the same instance on every call.
		 */
		protected final ClusterCon copy()
		{
			ClusterCon temp = new ClusterCon();
			
			temp.cluster_id = this.cluster_id;
			temp.chan_num = this.chan_num;
			temp.start_pix = this.start_pix;
			temp.clus_len = this.clus_len;
			temp.pet = this.pet;
			temp.intgr_time = this.intgr_time;
			temp.coadd_factor = this.coadd_factor;
			temp.num_readouts = this.num_readouts;
			temp.clus_data_type = this.clus_data_type;
			
			return temp;
		}
		
		private ClusterCon(DataSetRecord theStateRecord)
		{
			fldcluster_id = theStateRecord.getField("clus_config", "cluster_id");
			fldchan_num = theStateRecord.getField("clus_config", "chan_num");
			fldstart_pix = theStateRecord.getField("clus_config", "start_pix");
			fldclus_len = theStateRecord.getField("clus_config", "clus_len");
			fldpet = theStateRecord.getField("clus_config", "pet");
			fldintgr_time = theStateRecord.getField("clus_config", "intgr_time");
			fldcoadd_factor = theStateRecord.getField("clus_config", "coadd_factor");
			fldnum_readouts = theStateRecord.getField("clus_config", "num_readouts");
			fldclus_data_type = theStateRecord.getField("clus_config", "clus_data_type");
		}
		
		protected final void setIndex(int index)
		{
			// Every field reads entry index of clus_config and narrows the double by cast.
			cluster_id = (int)fldcluster_id.getDoubleValue(index, 0);
			chan_num = (int)fldchan_num.getDoubleValue(index, 0);
			start_pix = (int)fldstart_pix.getDoubleValue(index, 0);
			clus_len = (int)fldclus_len.getDoubleValue(index, 0);
			pet = (float)fldpet.getDoubleValue(index, 0);
			intgr_time = (int)fldintgr_time.getDoubleValue(index, 0);
			coadd_factor = (int)fldcoadd_factor.getDoubleValue(index, 0);
			num_readouts = (int)fldnum_readouts.getDoubleValue(index, 0);
			clus_data_type = (int)fldclus_data_type.getDoubleValue(index, 0);
			
			prev_index = index;
		}
		
	}
		
	//////////////////////////////////////
	//
	// !!!!!!!!!!!!!!!!!!!!
	//
	//		CLASSES ::
	//
	//		PPGGADS
	//
	//
	// !!!!!!!!!!!!!!!!!!!!!
	////////////////////////////////////
	
	protected final class PPGGADS
	{
		/**
		 * PPG and etalon per-pixel arrays decoded once at construction.
		 */
		final float [] pix_gain_fac = new float[8192];
		private final Field.Reference fldpix_gain_fac;

		final float [] etal_corr_fac = new float[8192];
		private final Field.Reference fldetal_corr_fac;

		final int [] bad_pix_mask = new int[8192];
		private final Field.Reference fldbad_pix_mask;

		private PPGGADS(DataSetRecord theRecord)
		{
			fldpix_gain_fac = theRecord.getField("pix_gain_fac");
			fldetal_corr_fac = theRecord.getField("etal_corr_fac");
			fldbad_pix_mask = theRecord.getField("bad_pix_mask");
			
			setIndex();
		}		
		
		private final void setIndex()
		{
			loadFloatFlValues(fldpix_gain_fac, 8192, flbuffer, pix_gain_fac);
			loadFloatFlValues(fldetal_corr_fac, 8192, flbuffer, etal_corr_fac);
			// The mask is read as one unsigned byte per pixel, values 0..255, because
			// loadFloatFlValues accepts only FloatFl fields.
			loadIntegerU1Values(fldbad_pix_mask, 8192, bad_pix_mask);
		}		
	}
}
