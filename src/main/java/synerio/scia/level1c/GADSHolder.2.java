/*
 * Reads calibration annotation data sets of a product into typed holders, loading only those the
 * user's selection calls for, and taking spectral calibration, leakage and PPG/etalon data from
 * auxiliary products when the selection supplies them. The constructor fetches STATES first, then
 * each optional set in a fixed order, raising progress and returning early on thread interrupt.
 * Inner holders wrap a DataSetRecord and its Field.References and decode floats through static
 * helpers and one shared FloatFl buffer. Polarisation and radiometric holders cache per-record
 * mirror positions for the index lookup methods, and their per-record ghost copies are built
 * lazily and cached.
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

public class GADSHolder
{
  private static final boolean TEST_PRODUCT_BUG = false;
  /**
   * Three blocks of 1024 values, 3072 in all; it sizes leak_var and err_leak_var and the matching
   * loads in LeakageVarGADS.
   */
  protected static final int THREE_CHANNELS = 3*1024;
  
  /**
   * Set to true in the constructor only when leakage data comes from the auxiliary leakage
   * product. LeakageVarGADS and LeakageConstantGADS read it in their constructors to choose field
   * names, so it must be set before they are built, as it is.
   */
  private boolean lkaux = false;
  /**
   * Single decoder reused by every loadFloatFlValue(s) call in this holder and its inner classes.
   * Each decode overwrites it, so its value is taken out with getValue before the next decode.
   */
  private final FloatFl flbuffer = new FloatFl();
  /**
   * Mandatory STATES data set: the constructor throws if it is absent, and StatesGADS reads from
   * it.
   */
  private SciaStatesDataSet statesAds;
  
  /**
   * stateGADS is always built once STATES exists. The other holders stay null when the user
   * selection doesn't need them, and any step after an interrupt check also stays null if the
   * constructor returns there.
   */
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
   * Per-record caches for the getGhost* accessors, sized to the matching data set's record count
   * and filled on first request. Slot k-1 holds the ghost for 1-based record k, and each cache is
   * null when its data set wasn't loaded.
   */
  private GhostPolarSensNadirGADS []ghostPolarSensNadirGADS;
  private GhostNadirRadiometricGADS []ghostNadirRadiometricGADS;
  private GhostRadiometricGADS ghostRadiometricGADS []; 
  private GhostPolarSensLimbGADS []ghostPolarSensLimbGADS;
  
  
  /**
   * Loads each data set in order: STATES, limb and nadir polarisation, nadir and limb radiometric,
   * the spectral group, leakage, instrument parameters, then PPG/etalon. A required set that is
   * absent raises IllegalArgumentException. After each step it checks the thread's interrupt flag
   * and returns at once if set, leaving every later holder null, so callers must not assume a full
   * object after an interrupt.
   */
  public GADSHolder(PdsProductFile prod, ProgressWatcher pw, UserSelection userSelection) throws IOException
  {
    // The cast assumes the product returns its STATES set as a SciaStatesDataSet; a null result is
    // rejected just below.
    statesAds = (SciaStatesDataSet)prod.getAds("STATES");
    if(statesAds == null)
      throw new IllegalArgumentException("States of the Product ADS does not exist in this Product :: Cannot continue ");
    
    pw.setHeading("Loading Static Paramaters");
    // Progress runs against a completed value of 15, and the steps below report 1 through 8 and
    // then 10.
    pw.setCompletedValue(15);
    stateGADS = new StatesGADS(statesAds);
    // Limb polarisation data is needed for polarisation work on either limb or isOcculation
    // measurements.
    if((userSelection.isPolarisation()) && (userSelection.isLimb() || userSelection.isOcculation()))
    {
      DataSet dataPOL_SENS_LIMB = prod.getAds("POL_SENS_LIMB");
      if(dataPOL_SENS_LIMB == null)
        throw new IllegalArgumentException("Polarisation Senesitivity Limb GADS does not exist in this Product :: Cannot continue ");
      // The record count sizes the holder's per-record mirror position caches and the ghost cache
      // on the next line.
      polarSensLimbGADS = new PolarSensLimbGADS(dataPOL_SENS_LIMB.newDataSetRecord(), dataPOL_SENS_LIMB.getRecordCount());
      ghostPolarSensLimbGADS =  new GhostPolarSensLimbGADS[polarSensLimbGADS.no_of_records];
      pw.setProgress(1);
      // Interrupt check: returning here skips all later data sets, which keep their null defaults.
      if(Thread.currentThread().isInterrupted()) return;
    }
    else 
    {
      polarSensLimbGADS = null;
      ghostPolarSensLimbGADS = null;
    }
    // Nadir polarisation data is needed only when both polarisation and nadir are selected.
    if(userSelection.isPolarisation() && userSelection.isNadir())
    {
      DataSet dataPOL_SENS_NADIR = prod.getAds("POL_SENS_NADIR");
      if(dataPOL_SENS_NADIR == null)
        throw new IllegalArgumentException("Polarisation Senesitivity Nadir GADS does not exist in this Product :: Cannot continue ");
      polarSensNadirGADS = new PolarSensNadirGADS(dataPOL_SENS_NADIR.newDataSetRecord(), dataPOL_SENS_NADIR.getRecordCount());
      ghostPolarSensNadirGADS =  new GhostPolarSensNadirGADS[polarSensNadirGADS.no_of_records];
      pw.setProgress(2);
      if(Thread.currentThread().isInterrupted()) return;
    }
    else 
    {
      polarSensNadirGADS = null;
      ghostPolarSensNadirGADS = null;
    }
    // Nadir radiometric data; its holder caches elevations for
    // getRadioMetricRecordIndexForESMPositionNadir.
    if(userSelection.isRadiometric() && userSelection.isNadir())
    {
      DataSet dataRAD_SENS_NADIR = prod.getAds("RAD_SENS_NADIR");
      if(dataRAD_SENS_NADIR == null)
        throw new IllegalArgumentException("Radiance Senesitivity Nadir GADS does not exist in this Product :: Cannot continue ");
      nadirRadiometricGADS = new NadirRadiometricGADS(dataRAD_SENS_NADIR.newDataSetRecord(1), dataRAD_SENS_NADIR.getRecordCount());
      ghostNadirRadiometricGADS =  new GhostNadirRadiometricGADS[nadirRadiometricGADS.no_of_records];
      pw.setProgress(3);
      if(Thread.currentThread().isInterrupted()) return;
    }
    else 
    {
      nadirRadiometricGADS = null;
      ghostNadirRadiometricGADS = null;
    }
    // Limb radiometric data serves both limb and isOcculation selections, like the limb
    // polarisation set.
    if(userSelection.isRadiometric() && (userSelection.isLimb() || userSelection.isOcculation()))
    {
      DataSet dataRAD_SENS_LIMB = prod.getAds("RAD_SENS_LIMB");
      if(dataRAD_SENS_LIMB == null)
        throw new IllegalArgumentException("Radiance Senesitivity Limb GADS does not exist in this Product :: Cannot continue ");
      radiometricGADS = new RadiometricGADS(dataRAD_SENS_LIMB.newDataSetRecord(1), dataRAD_SENS_LIMB.getRecordCount());
      ghostRadiometricGADS =  new GhostRadiometricGADS[radiometricGADS.no_of_records];
      pw.setProgress(4);
      if(Thread.currentThread().isInterrupted()) return;
    }
    else 
    {
      radiometricGADS = null;
      ghostRadiometricGADS = null;
    }
    // Spectral work needs three sets. The calibration coefficients come from the auxiliary
    // spectral product when one is selected. The sun reference and spectral base sets always come
    // from the main product.
    if(userSelection.isSpectral())
    {
      DataSet dataSPECTRAL_CALIBRATION = null;
      if(userSelection.getSpAuxProduct() != null)
      {
        dataSPECTRAL_CALIBRATION = userSelection.getSpAuxProduct().getAds("SPECTRAL_CALIBRATION");
      }
      else
      {
        dataSPECTRAL_CALIBRATION = prod.getAds("SPECTRAL_CALIBRATION");
      }
      if(dataSPECTRAL_CALIBRATION == null)
        throw new IllegalArgumentException("Spectral Calibration Parameters ADS does not exist in this Product :: Cannot continue ");
      // SpectralGADS only keeps field handles here; its values are read later through setIndex.
      spectralGADS = new SpectralGADS(dataSPECTRAL_CALIBRATION.newDataSetRecord(1));
      pw.setProgress(5);
      if(Thread.currentThread().isInterrupted()) return;
      DataSet dataSunReferenceGADS = prod.getAds("SUN_REFERENCE");
      if(dataSunReferenceGADS == null)
        throw new IllegalArgumentException("Sun Reference Spectrum GADS does not exist in this Product :: Cannot continue ");
      // The sun reference and spectral base holders decode all 8192 values of their fields
      // immediately in their constructors.
      sunReferenceGADS = new SunReferenceGADS(dataSunReferenceGADS.newDataSetRecord(1));
      DataSet dataPreciseSpectralGADS = prod.getAds("SPECTRAL_BASE");
      preciseSpectralGADS = new PreciseSpectralGADS(dataPreciseSpectralGADS.newDataSetRecord(1));
    }
    else 
    {
      spectralGADS = null;
      sunReferenceGADS= null;
      preciseSpectralGADS = null;
    }
    // Both leakage sets come from the same source: the auxiliary leakage product if one is
    // selected, otherwise the main product.
    if(userSelection.isLeakage())
    {
      DataSet dataLEAKAGE_VARIABLE= null;
      DataSet dataLEAKAGE_CONSTANT = null;
      if(userSelection.getLkAuxProduct() != null)
      {
        dataLEAKAGE_VARIABLE = userSelection.getLkAuxProduct().getAds("LEAKAGE_VARIABLE");
        dataLEAKAGE_CONSTANT = userSelection.getLkAuxProduct().getAds("LEAKAGE_CONSTANT");
        // Recorded before the leakage holders are built, because their constructors pick field
        // names by this flag.
        lkaux = true;
      }
      else
      {
        dataLEAKAGE_VARIABLE = prod.getAds("LEAKAGE_VARIABLE");
        dataLEAKAGE_CONSTANT = prod.getAds("LEAKAGE_CONSTANT");
      }
      if(dataLEAKAGE_VARIABLE == null)
        throw new IllegalArgumentException("Leakage Variable GADS does not exist in this Product :: Cannot continue ");
      // The constructor caches the orbital phase of every record, so building it reads each record
      // once.
      leakageVarGADS = new LeakageVarGADS(dataLEAKAGE_VARIABLE.newDataSetRecord(1), dataLEAKAGE_VARIABLE.getRecordCount());
      pw.setProgress(6);
      if(Thread.currentThread().isInterrupted()) return;
      if(dataLEAKAGE_CONSTANT == null)
        throw new IllegalArgumentException("Leakage Constant GADS does not exist in this Product :: Cannot continue ");
      leakageConstantGADS = new LeakageConstantGADS(dataLEAKAGE_CONSTANT.newDataSetRecord(1));
      pw.setProgress(7);
      if(Thread.currentThread().isInterrupted()) return;
    }
    else 
    {
      leakageVarGADS = null;
      leakageConstantGADS = null;
    }
    
    // Instrument parameters are loaded for every selection, since getES, getAS and all record
    // index lookups use its alpha0 values.
    DataSet dataINSTRUMENT_PARAMS = prod.getAds("INSTRUMENT_PARAMS");
    if(dataINSTRUMENT_PARAMS == null)
      throw new IllegalArgumentException("Static Instrument Parameters GADS does not exist in this Product :: Cannot continue ");
    staticGADS = new StaticGADS(dataINSTRUMENT_PARAMS.newDataSetRecord(1));
    pw.setProgress(8);
    if(Thread.currentThread().isInterrupted()) return;

    // PPG and etalon factors share one data set, loaded when either is selected, and taken from
    // the auxiliary product if one is given.
    if(userSelection.isPPG() || userSelection.isElaton())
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
      if(dataPPG_ETALON == null)
        throw new IllegalArgumentException("PPG Elaton Parameters GADS does not exist in this Product :: Cannot continue ");
      ppgGADS = new PPGGADS(dataPPG_ETALON.newDataSetRecord(1));
      pw.setProgress(10);
      if(Thread.currentThread().isInterrupted()) return;
    }else
    {
      ppgGADS = null;
    }
  }


  /**
   * Decodes the index-th 4-byte float of a field. Its bytes start at the field's offset plus
   * index*4 in the record's raw data, so index 2 in a field at offset 100 reads bytes 108 to 111.
   * The result comes back through the passed FloatFl, and unlike loadFloatFlValues the field's
   * type is not checked.
   */
  protected final static float loadFloatFlValue(Field.Reference ref, int index, FloatFl fl)
  {
    fl.setValueFromBytes(ref.getDataSetRecord().getData(), ref.getOffset()+index*4, 4);
    return fl.getValue();
  }
  /**
   * Decodes count consecutive 4-byte floats from the start of a field into values, which must hold
   * at least count entries; a count of 8192 reads 32768 bytes. A field whose declared type is not
   * FloatFl is rejected with a RuntimeException before any decoding.
   */
  protected final static void loadFloatFlValues(Field.Reference ref, int count, FloatFl fl, float[] values)
  {
    byte data[] = ref.getDataSetRecord().getData();
    if(ref.getDataType()!=FloatFl.class)
      throw new RuntimeException("Ai Ai Nurse : "+ref.getDataType()); 
    for(int i=0, index=ref.getOffset();i<count; ++i)
    {
      fl.setValueFromBytes(data, index, 4);
      values[i] = fl.getValue();
      index+=4;
    }
  }
  /**
   * Copies count single bytes from the start of a field as unsigned values, so a stored byte of -1
   * becomes 255. Results lie in 0..255, and the field type is not checked.
   */
  protected final static void loadIntegerU1Values(Field.Reference ref, int count, int[] values)
  {
    byte data[] = ref.getDataSetRecord().getData();
    for(int i=0, index=ref.getOffset();i<count; ++i, ++index)
    {
      values[i] = data[index]&0xFF;
    }
  }
  
  protected SciaStatesDataSet getStatesADS()
  {
    return statesAds;
  }

  /**
   * Returns the cached copy of a 1-based limb polarisation record, building it on first use. An
   * index one past the array length is pulled back by one, and zero or a negative index becomes 1.
   * With 10 records, 11 gives record 10 and 0 gives record 1. It can only be used after the limb
   * polarisation set was loaded, since the cache is otherwise null.
   */
  public final GhostPolarSensLimbGADS getGhostPolarSensLimbGADS(int index) throws IOException 
  {
    if(index > ghostPolarSensLimbGADS.length) index--;
    if(index <=0) index = 1;
    if(ghostPolarSensLimbGADS[index-1] == null)
    {
      ghostPolarSensLimbGADS[index-1] = polarSensLimbGADS.getGhost(index);
    }
    return ghostPolarSensLimbGADS[index-1];
  }
  /**
   * Same caching as the limb variant but with no clamping, so index must lie in 1..no_of_records
   * of the nadir polarisation set.
   */
  public final GhostPolarSensNadirGADS getGhostPolarSensNadirGADS(int index) throws IOException 
  {
    if(ghostPolarSensNadirGADS[index-1] == null)
    {
      ghostPolarSensNadirGADS[index-1] = polarSensNadirGADS.getGhost(index);
    }
    
    return ghostPolarSensNadirGADS[index-1];
  }
  /**
   * Caches nadir radiometric record copies by 1-based index, again without clamping the index.
   */
  public final GhostNadirRadiometricGADS getGhostNadirRadiometricGADS(int index) throws IOException 
  {
    if(ghostNadirRadiometricGADS[index-1] == null)
    {
      ghostNadirRadiometricGADS[index-1] = nadirRadiometricGADS.getGhost(index);
    }
    
    return ghostNadirRadiometricGADS[index-1];
  }
  /**
   * Clamps the index exactly as getGhostPolarSensLimbGADS does before using the limb radiometric
   * cache.
   */
  public final GhostRadiometricGADS getGhostRadiometricGADS(int index) throws IOException 
  {
    if(index > ghostRadiometricGADS.length) index--;
    if(index <=0) index = 1;
    if(ghostRadiometricGADS[index-1] == null)
    {
      ghostRadiometricGADS[index-1] = radiometricGADS.getGhost(index);
    }
    return ghostRadiometricGADS[index-1];
  }
  
  /**
   * Converts an elevation scan mirror position into the value space of the cached GADS mirror
   * positions: alpha0_esm - 360 + position/2. With alpha0_esm 400 and position 20 this gives 40 +
   * 10 = 50. The record index lookups repeat this same formula inline.
   */
  public final float getES(float esmPosition)
  {
    return staticGADS.alpha0_esm - 360f + esmPosition*0.5f;
  }

  /**
   * Same conversion for the azimuth mirror, based on alpha0_asm.
   */
  public final float getAS(float asmPosition)
  {
    return staticGADS.alpha0_asm - 360f + asmPosition*0.5f;
  }
  
  /**
   * Finds where the converted elevation falls among the nadir polarisation records' cached
   * elevations, scanning in record order and accepting intervals that run in either direction. It
   * requires at least two records, since records 1 and 2 set up the scan. It returns one less than
   * the record that closes the matching interval, clamped to no_of_records - 1.
   */
  public int getPolarRecordIndexForESMPositionNadir(float esmPosition)
  {
    int i=0; //1-based index
    float eSMpos = staticGADS.alpha0_esm - 360f + esmPosition*0.5f;
    float lastesm=0;
    float firesm = polarSensNadirGADS.getEsmPosition(1);
    float secesm = polarSensNadirGADS.getEsmPosition(2);
    // The seed value opens the first interval: 0 when elevations start descending, -100 when they
    // start ascending or are equal, so record 1 closes an interval running from that seed.
    if(firesm > secesm) lastesm=0;
    else lastesm=-100;
    
    for(i=1; i <= polarSensNadirGADS.no_of_records; i++)
    {
      float esm = polarSensNadirGADS.getEsmPosition(i);
      // A falling step tests the interval [esm, lastesm], and a rising or flat step tests
      // [lastesm, esm]; both ends are inclusive.
      if(esm < lastesm)
      {
        if(eSMpos <= lastesm && eSMpos >= esm) break;
      }
      else
      {
        if(eSMpos >= lastesm && eSMpos <= esm) break;
      }
      lastesm = esm;
    }
    // Example with ascending elevations -10, 0, 10, 20 and a converted position of 5: the seed is
    // -100, the interval from 0 to 10 matches at i = 3, and the result is 2, the record at the
    // interval's lower end. A match at record 1 gives 0.
    i--;
    // With no match the loop ends at no_of_records + 1, which the decrement turns into
    // no_of_records and this clamp turns into no_of_records - 1.
    if(i >= polarSensNadirGADS.no_of_records) i = polarSensNadirGADS.no_of_records - 1;
    return i;
  }

  /**
   * Finds the four limb polarisation records surrounding a scan position, treating the records as
   * groups that share one elevation while the azimuth varies. Both mirror positions are converted
   * as in getES and getAS. The group size and azimuth bracket come from the first group only, and
   * the elevation bracket comes from stepping over group boundaries.
   */
  public int [] getPolarRecordIndexForPositionLimb(float esmPosition, float asmPosition)
  {
    float eSMpos = staticGADS.alpha0_esm - 360f + esmPosition*0.5f;
    float aSMpos = staticGADS.alpha0_asm - 360f + asmPosition*0.5f;
    int numberRepeatedEsm = 0;
    int i=1; //1-based index
    // Counts how many leading records equal their successor, giving numberRepeatedEsm = group size
    // - 1; elevations A, A, A, B give 2.
    for(i=1; i <= polarSensLimbGADS.no_of_records; i++)
    {
      float esm = polarSensLimbGADS.getEsmPosition(i);
      float nextesm = polarSensLimbGADS.getEsmPosition(i+1);
      if(esm == nextesm)
        numberRepeatedEsm++;
      else
        break;
    }
    
    int asmIndex=0;
    // asmIndex is the first position i in the first group where the azimuth lies strictly between
    // records i and i+1, in either order. It stays 0 if none matches, and an exact match on a
    // record value does not count.
    for(i=1; i <= numberRepeatedEsm; i++)
    {
      float asm = polarSensLimbGADS.getAsmPosition(i);
      float nextasm = polarSensLimbGADS.getAsmPosition(i+1);
      if((asm > aSMpos &&  aSMpos > nextasm) || (asm < aSMpos &&  aSMpos < nextasm))
      {
        asmIndex = i;
        break;
      }
    }
      
    int esmIndex=0;
    // i starts at the last record of the first group and steps one group at a time, so each test
    // compares a group's last elevation with the next group's first. esmIndex becomes the last
    // record of the lower bracketing group, or stays 0.
    for(i = (numberRepeatedEsm+1); i< polarSensLimbGADS.no_of_records; i+= numberRepeatedEsm+1)
    {
      float esm = polarSensLimbGADS.getEsmPosition(i);
      float nextesm = polarSensLimbGADS.getEsmPosition(i+1);
      if((esm <  eSMpos && eSMpos < nextesm) || (nextesm < eSMpos && eSMpos < esm))
      {
        esmIndex = i;
        break;
      }
    }
    // first_index is entry asmIndex of the group ending at esmIndex, and second_index is entry
    // asmIndex+1 of the following group. Example with groups of 3, asmIndex 1 and esmIndex 3:
    // first_index = 3 - 3 + 1 = 1 and second_index = 3 + 1 + 1 = 5.
    int first_index = esmIndex-1*(numberRepeatedEsm+1)+asmIndex;
    int second_index = esmIndex+asmIndex+1;
      
    // Corners in order: lower group at the later azimuth entry, upper group at the later entry,
    // lower group at the earlier entry, upper group at the earlier entry. The example above yields
    // {2, 5, 1, 4}.
    return new int[] { first_index+1, second_index, first_index, second_index-1 };
  }
  /**
   * Same interval scan as getPolarRecordIndexForESMPositionNadir, over the nadir radiometric
   * elevations. It returns the record closing the matching interval without subtracting one, and
   * keeps the result within 2..no_of_records - 1 when there are at least three records.
   */
  public int getRadioMetricRecordIndexForESMPositionNadir(float esmPosition)
  {
    int i=0; //1-based index
    float eSMpos = staticGADS.alpha0_esm - 360f + esmPosition*0.5f;
    float lastesm=0;
    float firesm = nadirRadiometricGADS.getEsmPosition(1);
    float secesm = nadirRadiometricGADS.getEsmPosition(2);
    if(firesm > secesm) lastesm=0;
    else lastesm=-100;
    
    for(i=1; i <= nadirRadiometricGADS.no_of_records; i++)
    {
      float esm = nadirRadiometricGADS.getEsmPosition(i);
      if(esm < lastesm)
      {
        if(eSMpos <= lastesm && eSMpos >= esm) break;
      }
      else
      {
        if(eSMpos >= lastesm && eSMpos <= esm) break;
      }
      lastesm = esm;
    }
    // Example: elevations -10, 0, 10, 20 and a converted position of 5 stop the loop at i = 3,
    // which is returned. A match at record 1 becomes 2, and no match becomes no_of_records - 1.
    if(i == 1) i=2;
    if(i >= nadirRadiometricGADS.no_of_records) i = nadirRadiometricGADS.no_of_records - 1;
    return i;
  }
  /**
   * Same grid search as getPolarRecordIndexForPositionLimb, run over the limb radiometric records'
   * cached positions, with the same four-corner result layout.
   */
  public int [] getRadioMetricRecordIndexForPositionLimb(float esmPosition, float asmPosition)
  {
    float eSMpos = staticGADS.alpha0_esm - 360f + esmPosition*0.5f;
    float aSMpos = staticGADS.alpha0_asm - 360f + asmPosition*0.5f;
    int numberRepeatedEsm = 0;
    int i=1; //1-based index
    for(i=1; i <= radiometricGADS.no_of_records; i++)
    {
      float esm = radiometricGADS.getEsmPosition(i);
      float nextesm = radiometricGADS.getEsmPosition(i+1);
      if(esm == nextesm)
        numberRepeatedEsm++;
      else
        break;
    }
    
    int asmIndex=0;
    for(i=1; i <= numberRepeatedEsm; i++)
    {
      float asm = radiometricGADS.getAsmPosition(i);
      float nextasm = radiometricGADS.getAsmPosition(i+1);
      if((asm > aSMpos &&  aSMpos > nextasm) || (asm < aSMpos &&  aSMpos < nextasm))
      {
        asmIndex = i;
        break;
      }
    }
      
    int esmIndex=0;
    for(i = (numberRepeatedEsm+1); i< radiometricGADS.no_of_records; i+= numberRepeatedEsm+1)
    {
      float esm = radiometricGADS.getEsmPosition(i);
      float nextesm = radiometricGADS.getEsmPosition(i+1);
      if((esm <  eSMpos && eSMpos < nextesm) || (nextesm < eSMpos && eSMpos < esm))
      {
        esmIndex = i;
        break;
      }
    }
    int first_index = esmIndex-1*(numberRepeatedEsm+1)+asmIndex;
    int second_index = esmIndex+asmIndex+1;
      
    return new int[] { first_index+1, second_index, first_index, second_index-1 };
  }
  
  /**
   * Reads one cluster entry of the clus_config structure of the state record. setIndex(k) decodes
   * entry k of each field into plain int and float members. The field handles belong to the state
   * record, so they read whichever record StatesGADS last selected.
   */
  protected final class ClusterCon
  {
    private final Field.Reference fldcluster_id;       
    protected int cluster_id;       
    private final Field.Reference fldchan_num;            
    protected int chan_num;            
    private final Field.Reference fldstart_pix;           
    protected int start_pix;           
    private final Field.Reference fldclus_len;            
    protected int clus_len;            
    private final Field.Reference fldpet;             
    protected float pet;              
    private final Field.Reference fldintgr_time;          
    protected int intgr_time;          
    private final Field.Reference fldcoadd_factor;        
    protected int coadd_factor;        
    private final Field.Reference fldnum_readouts;        
    protected int num_readouts;     
    /**
     * Last cluster entry loaded by setIndex; it is -1 until the first call.
     */
    int prev_index = -1;
    
    Field.Reference fldclus_data_type;
    protected int clus_data_type;
    
    /**
     * Used only by copy(). The copy's field handles are null, so it carries values but cannot load
     * another entry.
     */
    private ClusterCon()
    {
      fldcluster_id       = null;
      fldchan_num         = null;
      fldstart_pix        = null;
      fldclus_len         = null;
      fldpet              = null;
      fldintgr_time       = null;
      fldcoadd_factor     = null;
      fldnum_readouts     = null;
    }
    /**
     * Makes a detached value snapshot, since getCluster hands out the one shared instance that the
     * next setIndex overwrites; prev_index is not carried over.
     */
    protected final ClusterCon copy()
    {
      ClusterCon temp = new ClusterCon();
      temp.cluster_id  = this.cluster_id ;       
      temp.chan_num = this.chan_num;            
      temp.start_pix = this.start_pix;           
      temp.clus_len = this.clus_len;            
      temp.pet = this.pet;                
      temp.intgr_time = this.intgr_time;
      temp.coadd_factor = this.coadd_factor;            
      temp.num_readouts = this.num_readouts;        
      temp.clus_data_type = this.clus_data_type;
      return  temp;
    }
    /**
     * Resolves each member of the clus_config structure by structure and member name on the state
     * record.
     */
    private ClusterCon(DataSetRecord theStateRecord)
    {
      fldcluster_id       = theStateRecord.getField("clus_config", "cluster_id");
      fldchan_num         = theStateRecord.getField("clus_config", "chan_num");
      fldstart_pix        = theStateRecord.getField("clus_config", "start_pix");
      fldclus_len         = theStateRecord.getField("clus_config", "clus_len");
      fldpet              = theStateRecord.getField("clus_config", "pet");
      fldintgr_time       = theStateRecord.getField("clus_config", "intgr_time");
      fldcoadd_factor     = theStateRecord.getField("clus_config", "coadd_factor");
      fldnum_readouts     = theStateRecord.getField("clus_config", "num_readouts");
      fldclus_data_type   = theStateRecord.getField("clus_config", "clus_data_type");
    }
    
    /**
     * Each getDoubleValue(index, 0) result is truncated toward zero by the int cast; only pet is
     * kept as a float.
     */
    protected final void setIndex(int index) 
    {
      cluster_id  = (int) fldcluster_id.getDoubleValue(index,0);       
      chan_num    = (int) fldchan_num.getDoubleValue(index,0);            
      start_pix   = (int) fldstart_pix.getDoubleValue(index,0);           
      clus_len    = (int) fldclus_len.getDoubleValue(index,0);            
      pet         = (float) fldpet.getDoubleValue(index,0);                
      intgr_time  = (int) fldintgr_time.getDoubleValue(index,0);
      coadd_factor= (int) fldcoadd_factor.getDoubleValue(index,0);            
      num_readouts= (int) fldnum_readouts.getDoubleValue(index,0);
      clus_data_type=(int) fldclus_data_type.getDoubleValue(index,0);
      prev_index = index;
    }   
  }

  /**
   * Instrument parameters decoded once in the constructor from the single record it is given; the
   * alpha0 values feed the mirror position conversions.
   */
  protected final class StaticGADS
  {
    private final Field.Reference fldds_n_phases;
    protected int ds_n_phases;
        
    private final Field.Reference fldds_phase_boundaries;
    protected float []ds_phase_boundaries;

    private final Field.Reference fldlc_stray_index;
    protected float lc_stray_index;

    private final Field.Reference fldlc_harm_order;
    protected int lc_harm_order;

    private final Field.Reference fldppg_error;
    protected float ppg_error;

    private final Field.Reference fldstray_error;
    protected float stray_error;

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
    protected float []electrons_bu = new float[8];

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

    private final Field.Reference fldalpha0_asm;
    protected float alpha0_asm;

    private final Field.Reference fldalpha0_esm;
    protected float alpha0_esm;

    /**
     * All field handles are resolved before setIndex, which reads every value immediately.
     */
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

      fldalpha0_asm  = staticdsr.getField("alpha0_asm");
      fldalpha0_esm  = staticdsr.getField("alpha0_esm");
      
      setIndex();
    }
    /**
     * Reads the counts first because ds_n_phases sizes ds_phase_boundaries. electrons_bu always
     * takes 8 entries to match its array, and the do_* flags come out as strings.
     */
    private final void setIndex()
    {
      ds_n_phases = ((IntegerNumber)fldds_n_phases.getValue(0)).intValue();
      sp_n_phases = ((IntegerNumber)fldsp_n_phases.getValue(0)).intValue();
      // A new array on each call, sized by ds_n_phases; a count of zero gives an empty array.
      ds_phase_boundaries = new float[ds_n_phases];
      for(int i=0 ;i< ds_n_phases; i++)
      {
        ds_phase_boundaries[i] = ((FloatNumber)fldds_phase_boundaries.getValue(i)).floatValue(); 
      }
      lc_stray_index = ((FloatNumber)fldlc_stray_index.getValue(0)).floatValue();
      ppg_error = ((FloatNumber)fldppg_error.getValue(0)).floatValue();
      stray_error = ((FloatNumber)fldstray_error.getValue(0)).floatValue();

      lc_harm_order = ((IntegerNumber)fldlc_harm_order.getValue(0)).intValue();
      ds_poly_order = ((IntegerNumber)fldds_poly_order.getValue(0)).intValue();
      
      for(int i=0; i< 8; i++) 
      {
        electrons_bu[i] = ((FloatNumber)fldelectrons_bu.getValue(i)).floatValue();
      }
      lambda_end_gdf = ((FloatNumber)fldlambda_end_gdf.getValue(0)).floatValue();
      
      alpha0_asm = ((FloatNumber)fldalpha0_asm.getValue(0)).floatValue();
      alpha0_esm = ((FloatNumber)fldalpha0_esm.getValue(0)).floatValue();
      
      do_var_lc_cha = ((AsciiString)flddo_var_lc_cha.getValue(0)).getValue();
      do_stray_lc_cha = ((AsciiString)flddo_stray_lc_cha.getValue(0)).getValue();
      do_pixelwise = ((AsciiString)flddo_pixelwise.getValue(0)).getValue();
      do_pol_point = ((AsciiString)flddo_pol_point.getValue(0)).getValue();
      do_use_limb_dark = ((AsciiString)flddo_use_limb_dark.getValue(0)).getValue();
    }
  }
  
  /**
   * Moves one reusable record over the STATES data set and decodes the scalar header values of the
   * selected state into fields. Cluster configuration is exposed through the shared clusterCon.
   */
  protected final class StatesGADS
  {
    private final DataSetRecord theStateRecord;
    /**
     * Record last loaded by setIndex; because it starts at 0, a first setIndex(0) does nothing.
     */
    int prev_index=0;
    /**
     * Raw bytes of the current state record, refreshed on each setIndex.
     */
    protected byte[] dsData;
    protected final ClusterCon clusterCon;
    private int index;
    protected UtcTransport dsr_time;
    protected final Field.Reference flddsr_time;
    
    protected final Field.Reference fldorb_phase;
    protected float orb_phase;
    
    protected final Field.Reference flddur_scan_phase;
    protected int dur_scan_phase;

    protected final Field.Reference fldstate_id;
    protected int state_id;
    
    protected final Field.Reference fldmeas_cat;
    protected int meas_cat;
    
    protected final Field.Reference fldnum_clus;
    protected int num_clus;
    
    protected final Field.Reference fldnum_rep_geo;
    protected int num_rep_geo;
    
    protected final Field.Reference fldnum_pmd;
    protected int num_pmd;

    protected final Field.Reference fldnum_diff_intg_times;
    protected int num_diff_intg_times;

    protected final Field.Reference fldintg_times;
    protected int []intg_times;

    private final Field.Reference fldlongest_intg_time;
    protected int longest_intg_time;

    private final Field.Reference fldnum_dsr;
    protected int num_dsr;

    protected int [] num_pol_per_intg;
    protected final Field.Reference fldnum_pol_per_intg;
    
    private final Field.Reference fldnum_pol;
    protected int num_pol;
    private StatesGADS(SciaStatesDataSet statesAds)
    {
      this.theStateRecord = statesAds.newDataSetRecord();
      
      flddsr_time = theStateRecord.getField("dsr_time");
      fldstate_id = theStateRecord.getField("state_id");
      fldnum_rep_geo = theStateRecord.getField("num_rep_geo");
      fldmeas_cat = theStateRecord.getField("meas_cat");
      fldlongest_intg_time = theStateRecord.getField("longest_intg_time");
      fldorb_phase = theStateRecord.getField("orb_phase");
      flddur_scan_phase = theStateRecord.getField("dur_scan_phase");
      fldnum_clus = theStateRecord.getField("num_clus");
      
      fldnum_pmd = theStateRecord.getField("num_pmd");
      
      fldnum_diff_intg_times = theStateRecord.getField("num_diff_intg_times");
      fldintg_times = theStateRecord.getField("intg_times");
      fldnum_pol_per_intg= theStateRecord.getField("num_pol_per_intg");
      fldnum_pol = theStateRecord.getField("num_pol");
      fldnum_dsr = theStateRecord.getField("num_dsr");
      
      clusterCon = new ClusterCon(theStateRecord);
    }
    
    /**
     * Repositions the one shared ClusterCon and returns it, so a previously returned reference now
     * shows the new entry; use copy() to keep one.
     */
    protected ClusterCon getCluster(int index)
    {
      clusterCon.setIndex(index);
      return clusterCon;
    }
    /**
     * Skips all work when the index matches the last one loaded. Otherwise it moves the record,
     * loads cluster entry 0 and decodes the header fields. num_diff_intg_times sizes fresh
     * intg_times and num_pol_per_intg arrays, which are filled afterwards.
     */
    protected final void setIndex(int index) throws IOException
    {
      if(prev_index == index) return;
      theStateRecord.setRecordIndex(index);
      this.index = index;
      clusterCon.setIndex(0);
      
      state_id  = (int)fldstate_id.getDoubleValue(0);
      meas_cat  = (int)fldmeas_cat.getDoubleValue(0);
      num_rep_geo = (int)fldnum_rep_geo.getDoubleValue(0);
      longest_intg_time= (int)fldlongest_intg_time.getDoubleValue(0);
      // orb_phase is decoded as a 4-byte float through the shared buffer rather than through
      // getDoubleValue.
      orb_phase = loadFloatFlValue(fldorb_phase, 0, flbuffer);
      dur_scan_phase=(int)flddur_scan_phase.getDoubleValue(0);
      num_clus=(int)fldnum_clus.getDoubleValue(0);
      num_pmd=(int)fldnum_pmd.getDoubleValue(0);
      num_pol=(int)fldnum_pol.getDoubleValue(0);
      num_diff_intg_times=(int)fldnum_diff_intg_times.getDoubleValue(0);
      intg_times = new int[num_diff_intg_times];
      num_pol_per_intg = new int[num_diff_intg_times];
      num_dsr=(int)fldnum_dsr.getDoubleValue(0);
      dsData = theStateRecord.getData();

      for(int i=0;i<num_diff_intg_times;i++) 
      {
        num_pol_per_intg[i]=(int)fldnum_pol_per_intg.getDoubleValue(i);
      }
      for(int i=0;i<num_diff_intg_times;i++) 
      {
        intg_times[i]=(int)fldintg_times.getDoubleValue(i);
      }
      prev_index = index;
    }
  }
  
  /**
   * PPG and etalon factors with 8192 values each, decoded once in the constructor; bad_pix_mask is
   * stored as unsigned bytes widened to int.
   */
  protected final class PPGGADS
  {
    final float pix_gain_fac[] = new float[8192];
    private final Field.Reference fldpix_gain_fac;

    final float etal_corr_fac[] = new float[8192];
    private final Field.Reference fldetal_corr_fac;
    
    final int bad_pix_mask[] = new int[8192]; 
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
      loadIntegerU1Values(fldbad_pix_mask, 8192, bad_pix_mask);
    }
  }
  /**
   * Constant leakage values decoded once in the constructor. Depending on lkaux, differently named
   * auxiliary fields are mapped onto the same arrays, and only mean_noise has the same name in
   * both cases.
   */
  protected final class LeakageConstantGADS
  {
    final float fpn_const[] = new float[8192];
    private final Field.Reference fldfpn_const;
    
    final float err_fpn_const[] = new float[8192];
    private final Field.Reference flderr_fpn_const;

    final float leak_const[] = new float[8192];
    private final Field.Reference fldleak_const;
    
    final float err_leak_const[] = new float[8192];
    private final Field.Reference flderr_leak_const;
    
    final float pmd_off_const[] = new float[14]; 
    private final Field.Reference fldpmd_off_const;
    
    final float err_pmd_off_const[] = new float[14]; 
    private final Field.Reference flderr_pmd_off_const;
   
    final float mean_noise[] = new float[8192]; 
    private final Field.Reference fldmean_noise;
   
    private LeakageConstantGADS(DataSetRecord theRecord)
    {
      if(GADSHolder.this.lkaux)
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
    /**
     * The 8192-value fields are read first, then the two 14-value pmd offset fields; each field
     * must hold at least that many floats.
     */
    private final void setIndex()
    {
      loadFloatFlValues(fldfpn_const, 8192, flbuffer, fpn_const);
      loadFloatFlValues(flderr_fpn_const, 8192, flbuffer, err_fpn_const);
      loadFloatFlValues(fldleak_const, 8192, flbuffer, leak_const);
      loadFloatFlValues(flderr_leak_const, 8192, flbuffer, err_leak_const);

      loadFloatFlValues(fldmean_noise, 8192, flbuffer, mean_noise);
      
      loadFloatFlValues(fldpmd_off_const, 14, flbuffer, pmd_off_const);
      loadFloatFlValues(flderr_pmd_off_const, 14, flbuffer, err_pmd_off_const);
    }
  }
  /**
   * Variable leakage data spread over several records. The constructor caches every record's
   * orb_phase for getOrbPhase, and setIndex decodes all arrays of one record into reused buffers.
   */
  protected final class LeakageVarGADS
  {
    private final DataSetRecord datarecord;
    float orb_phase;       
    private final Field.Reference fldorb_phase;
    int prev_index=0;
    float[] orb_phases;
    
    final float obm_det_pmd[] = new float[10]; 
    private final Field.Reference fldobm_det_pmd;
    
    final float leak_var[] = new float[THREE_CHANNELS]; 
    private final Field.Reference fldleak_var;
    
    final float err_leak_var[] = new float[THREE_CHANNELS]; 
    private final Field.Reference flderr_leak_var;
    
    final float sol_stray[] = new float[8192]; 
    private final Field.Reference fldsol_stray;
    
    final float err_sol_stray[] = new float[8192]; 
    private final Field.Reference flderr_sol_stray;
    
    final float pmd_stray[] = new float[7]; 
    private final Field.Reference fldpmd_stray;
    
    final float err_pmd_stray[] = new float[7]; 
    private final Field.Reference flderr_pmd_stray;
    
    final float pmd_off_var[] = new float[2]; 
    private final Field.Reference fldpmd_off_var;
    int no_of_records = 0;
    
    final float err_pmd_off_var[] = new float[2]; 
    private final Field.Reference flderr_pmd_off_var;
    
    private LeakageVarGADS(DataSetRecord theRecord, int no_of_records) throws IOException
    {
      this.no_of_records = no_of_records;
      this.datarecord = theRecord;
      if(GADSHolder.this.lkaux)
      {
        fldorb_phase  = theRecord.getField("orb_phase");
        fldobm_det_pmd  = theRecord.getField("obm_det_pmd");
        fldleak_var  = theRecord.getField("frac_leak_charg_6_8");
        flderr_leak_var  = theRecord.getField("err_frack_leak_charg");
        fldsol_stray  = theRecord.getField("sol_straylt_azi_mir");
        flderr_sol_stray  = theRecord.getField("err_sol_straylt");
        fldpmd_stray  = theRecord.getField("straylt_offset_pmd");
        flderr_pmd_stray  = theRecord.getField("err_straylt_offset_pmd");
        fldpmd_off_var  = theRecord.getField("var_frac_pmd_d_offset_5_6");
        flderr_pmd_off_var  = theRecord.getField("err_on_var_frac_pmd_offset");
      }
      else
      {
        fldorb_phase  = theRecord.getField("orb_phase");
        fldobm_det_pmd  = theRecord.getField("obm_det_pmd");
        fldleak_var  = theRecord.getField("leak_var");
        flderr_leak_var  = theRecord.getField("err_leak_var");
        fldsol_stray  = theRecord.getField("sol_stray");
        flderr_sol_stray  = theRecord.getField("err_sol_stray");
        fldpmd_stray  = theRecord.getField("pmd_stray");
        flderr_pmd_stray  = theRecord.getField("err_pmd_stray");
        fldpmd_off_var  = theRecord.getField("pmd_off_var");
        flderr_pmd_off_var  = theRecord.getField("err_pmd_off_var");
      }
      // Records are addressed 1-based, so record i's phase goes to orb_phases[i-1]. The loop
      // leaves the record positioned on the last record while prev_index stays 0.
      orb_phases = new float[no_of_records];
      for(int i=1; i <= no_of_records ; i++)
      {
        datarecord.setRecordIndex(i);
        orb_phases[i-1] = (float)fldorb_phase.getDoubleValue(0);        
      }
    }

    /**
     * Skips reloading when the record index equals the last one loaded; because prev_index starts
     * at 0, a first call with 0 does nothing. Array contents are overwritten in place, so callers
     * holding these arrays see the new record.
     */
    protected final void setIndex(int index) throws IOException
    {
      if(index==prev_index) return;
      datarecord.setRecordIndex(index);
      
      orb_phase = loadFloatFlValue(fldorb_phase, 0, flbuffer);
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
     * Reads the constructor's cache with a 1-based index and does not move the record.
     */
    protected final float getOrbPhase(int index) throws IOException
    {
      return orb_phases[index-1];
    }
    
    /**
     * Only for copy(): the null handles mean the copy cannot load records.
     */
    private LeakageVarGADS()
    {
      datarecord       = null;
      fldorb_phase       = null; 
      fldobm_det_pmd  = null;
      fldleak_var  = null;
      flderr_leak_var  = null;
      fldsol_stray  = null;
      flderr_sol_stray  = null;
      fldpmd_stray  = null;
      flderr_pmd_stray  = null;
      fldpmd_off_var  = null;
      flderr_pmd_off_var  = null;
    }
    /**
     * Copies the current record's values into a detached holder so a later setIndex won't change
     * them. orb_phases, prev_index and no_of_records are not copied, so getOrbPhase cannot be used
     * on the copy.
     */
    protected final LeakageVarGADS copy()
    {
      LeakageVarGADS temp = new LeakageVarGADS();
      temp.orb_phase = this.orb_phase;
      System.arraycopy(this.obm_det_pmd, 0, temp.obm_det_pmd, 0, this.obm_det_pmd.length);
      System.arraycopy(this.leak_var, 0, temp.leak_var, 0, this.leak_var.length);
      System.arraycopy(this.err_leak_var, 0, temp.err_leak_var, 0, this.err_leak_var.length);
      System.arraycopy(this.sol_stray, 0, temp.sol_stray, 0, this.sol_stray.length);
      System.arraycopy(this.err_sol_stray, 0, temp.err_sol_stray, 0, this.err_sol_stray.length);
      System.arraycopy(this.pmd_stray, 0, temp.pmd_stray, 0, this.pmd_stray.length);
      System.arraycopy(this.err_pmd_stray, 0, temp.err_pmd_stray, 0, this.err_pmd_stray.length);
      System.arraycopy(this.pmd_off_var, 0, temp.pmd_off_var, 0, this.pmd_off_var.length);
      System.arraycopy(this.err_pmd_off_var, 0, temp.err_pmd_off_var, 0, this.err_pmd_off_var.length);
      return  temp;
    }
  }
  /**
   * Spectral calibration holder with no values until setIndex is called. Each call moves the
   * record and decodes 40 coeff values plus 8 num_lines and 8 cal_err values, with no check
   * against the previous index.
   */
  protected final class SpectralGADS
  {
    private final DataSetRecord theRecord;
    
    float orb_phase;       
    private final Field.Reference fldorb_phase;
    
    final float coeff[] = new float[40]; 
    private final Field.Reference fldcoeff;
    
    final int num_lines[] = new int[8]; 
    private final Field.Reference fldnum_lines;
    
    final float cal_err[] = new float[8]; 
    private final Field.Reference fldcal_err;
    
    private SpectralGADS(DataSetRecord therecord)
    {
      theRecord = therecord;
      fldorb_phase  = theRecord.getField("orb_phase");
      fldcoeff  = theRecord.getField("coeff");
      fldnum_lines  = theRecord.getField("num_lines");
      fldcal_err  = theRecord.getField("cal_err");
    }

    protected final void setIndex(int index) throws IOException
    {
      theRecord.setRecordIndex(index);
      orb_phase = loadFloatFlValue(fldorb_phase, 0, flbuffer);
      
      // coeff is read through getDoubleValue and narrowed to float, while orb_phase above uses the
      // byte decoder.
      for(int i=0; i<40; i++)
      {
        coeff[i] = (float)fldcoeff.getDoubleValue(i);
      }
      for(int i=0; i<8; i++)
      {
        num_lines[i] = (int)fldnum_lines.getDoubleValue(i);
        cal_err[i]   = (float)fldcal_err.getDoubleValue(i);
      }
    }
  }
  
  /**
   * Sun reference data: 8192 values of each field are decoded from the given record in the
   * constructor. setIndex re-decodes from whichever record that DataSetRecord currently points at.
   */
  protected final class SunReferenceGADS
  {
    final float mean_ref_spec[] = new float[8192]; 
    private final Field.Reference fldmean_ref_spec;
    
    final float wvlen_sun_meas[] = new float[8192]; 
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
  
  /**
   * Decodes 8192 wvlen_det_pix values once, at construction.
   */
  protected final class PreciseSpectralGADS
  {
    final float wvlen_det_pix[] = new float[8192]; 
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
  
  
  /**
   * Limb radiometric data. The constructor caches each record's elevation and azimuth for the grid
   * search, and getGhost loads one record into reused buffers and hands back an independent copy.
   */
  private final class RadiometricGADS
  {
    private final DataSetRecord theRecord;
    int no_of_records = 0;
    
    float[] elev_mirr_poss;
    float[] azi_mirr_poss;

    int prev_index=0;
    
    private float elev_mirr_pos;
    private final Field.Reference fldelev_mirr_pos;
    
    private float azi_mirr_pos;
    private final Field.Reference fldazi_mirr_pos;
    
    private final float rad_sen[] = new float[8192]; 
    private final Field.Reference fldrad_sen;
    
    private RadiometricGADS(DataSetRecord therecord, int no_of_records) throws IOException
    {
      this.no_of_records = no_of_records;
      theRecord = therecord;
      fldelev_mirr_pos = theRecord.getField("elev_mirr_pos");
      fldazi_mirr_pos = theRecord.getField("azi_mirr_pos");
      fldrad_sen = theRecord.getField("rad_sen");
      
      elev_mirr_poss = new float[no_of_records];
      azi_mirr_poss = new float[no_of_records];
      // Visits every record, 1-based, so construction reads each record's two positions once.
      for(int i=1; i <= no_of_records ; i++)
      {
        theRecord.setRecordIndex(i);
        elev_mirr_poss[i-1] = loadFloatFlValue(fldelev_mirr_pos, 0, flbuffer);
        azi_mirr_poss[i-1] = loadFloatFlValue(fldazi_mirr_pos, 0, flbuffer);
      }
    }
    
    /**
     * setIndex fills the shared rad_sen buffer and the ghost constructor copies it, so ghosts stay
     * unchanged by later loads.
     */
    private final GhostRadiometricGADS getGhost(int index) throws IOException
    {
      setIndex(index);
      return new GhostRadiometricGADS(elev_mirr_pos, azi_mirr_pos, rad_sen);
    }
    /**
     * Skips work when the record is already loaded; prev_index starts at 0.
     */
    private final void setIndex(int index) throws IOException
    {
      if(index==prev_index) return;
      theRecord.setRecordIndex(index);
      elev_mirr_pos = loadFloatFlValue(fldelev_mirr_pos, 0, flbuffer);
      azi_mirr_pos = loadFloatFlValue(fldazi_mirr_pos, 0, flbuffer);
      loadFloatFlValues(fldrad_sen, 8192, flbuffer, rad_sen);
      prev_index = index;
    }
    
    /**
     * 1-based access to the constructor's cache; valid indices run from 1 to no_of_records.
     */
    private final float getEsmPosition(int index)
    {
      return elev_mirr_poss[index-1];
    }
    private final float getAsmPosition(int index)
    {
      return azi_mirr_poss[index-1];
    }
  }
  /**
   * Snapshot of one limb radiometric record that takes its own copy of the 8192 rad_sen values.
   */
  protected final class GhostRadiometricGADS
  {
    final float elev_mirr_pos;
    final float azi_mirr_pos;
    final float rad_sen[] = new float[8192];
    private GhostRadiometricGADS(float elev_mirr_pos, float azi_mirr_pos, float[] rad_sen)
    {
      this.elev_mirr_pos = elev_mirr_pos;
      this.azi_mirr_pos = azi_mirr_pos;
      System.arraycopy(rad_sen, 0, this.rad_sen, 0, 8192);
    }
  }
  
  /**
   * Nadir radiometric data, like RadiometricGADS but with elevation only, cached per record for
   * getRadioMetricRecordIndexForESMPositionNadir.
   */
  private final class NadirRadiometricGADS
  {
    private final DataSetRecord theRecord;
    int prev_index=0;
    float elev_mirr_pos;
    private final Field.Reference fldelev_mirr_pos;
    
    float[] elev_mirr_poss;
    int no_of_records = 0;
    
    private final float rad_sen[] = new float[8192]; 
    private final Field.Reference fldrad_sen;
    
    private NadirRadiometricGADS(DataSetRecord therecord, int no_of_records) throws IOException
    {
      this.no_of_records = no_of_records;
      theRecord = therecord;
      fldelev_mirr_pos = theRecord.getField("elev_mirr_pos");
      fldrad_sen = theRecord.getField("rad_sen");
      elev_mirr_poss = new float[no_of_records];
      for(int i=1; i <= no_of_records ; i++)
      {
        theRecord.setRecordIndex(i);
        elev_mirr_poss[i-1] = loadFloatFlValue(fldelev_mirr_pos, 0, flbuffer);
      }
    }
    
    /**
     * Reloads into the shared buffer, then copies into a new ghost.
     */
    private final GhostNadirRadiometricGADS getGhost(int index) throws IOException
    {
      setIndex(index);
      return new GhostNadirRadiometricGADS(elev_mirr_pos, rad_sen);
    }
    private final void setIndex(int index) throws IOException
    {
      if(index == prev_index) return;
      theRecord.setRecordIndex(index);
      elev_mirr_pos  = loadFloatFlValue(fldelev_mirr_pos, 0, flbuffer);
      loadFloatFlValues(fldrad_sen, 8192, flbuffer, rad_sen);
      prev_index = index;
    }
    private final float getEsmPosition(int index)
    {
      return elev_mirr_poss[index-1];
    }

  }
  /**
   * Snapshot of one nadir radiometric record with its own rad_sen copy.
   */
  protected class GhostNadirRadiometricGADS
  {
    final float elev_mirr_pos;
    final float rad_sen[] = new float[8192];
    private GhostNadirRadiometricGADS(float elev_mirr_pos, float[] rad_sen)
    {
      this.elev_mirr_pos = elev_mirr_pos;
      System.arraycopy(rad_sen, 0, this.rad_sen, 0, 8192);
    }
  }
  
  /**
   * Nadir polarisation data. Elevations are cached per record at construction, and setIndex takes
   * the elevation from that cache instead of decoding it. u2_nad and u3_nad are decoded into
   * reused buffers.
   */
  private final class PolarSensNadirGADS
  {
    private final DataSetRecord theRecord;
    int prev_index=0;
    float elev_mirr_pos;
    float[] elev_mirr_poss;
    private final float u2_nad[] = new float[8192]; 
    private final Field.Reference fldu2_nad;
    
    private final float u3_nad[] = new float[8192]; 
    private final Field.Reference fldu3_nad;
    
    private final int no_of_records;
    private PolarSensNadirGADS(DataSetRecord therecord, int no_of_records) throws IOException
    {
      this.no_of_records = no_of_records;
      theRecord = therecord;
      // The elevation handle is local because after this cache loop only elev_mirr_poss is used.
      // Values come through getValue as FloatNumber rather than through the byte decoder.
      Field.Reference fldelev_mirr_pos = theRecord.getField("elev_mirr_pos");
      fldu2_nad = theRecord.getField("u2_nad");
      fldu3_nad = theRecord.getField("u3_nad");
      
      elev_mirr_poss = new float[no_of_records];
      for(int i=1; i <= no_of_records ; i++)
      {
        theRecord.setRecordIndex(i);
        elev_mirr_poss[i-1] = ((FloatNumber)fldelev_mirr_pos.getValue(0)).floatValue();
      }
    }
    
    private final GhostPolarSensNadirGADS getGhost(int index) throws IOException
    {
      setIndex(index);
      return new GhostPolarSensNadirGADS(elev_mirr_pos, u2_nad, u3_nad);
    }
    private final void setIndex(int index) throws IOException
    {
      if(index == prev_index) return;
      theRecord.setRecordIndex(index);
      if(elev_mirr_poss != null) elev_mirr_pos = elev_mirr_poss[index-1];
      loadFloatFlValues(fldu2_nad, 8192, flbuffer, u2_nad);
      loadFloatFlValues(fldu3_nad, 8192, flbuffer, u3_nad);
      prev_index = index;
    }
    private final float getEsmPosition(int index)
    {
      return elev_mirr_poss[index-1];
    }

  }
  /**
   * Snapshot of one nadir polarisation record with its own copies of both 8192-value arrays.
   */
  protected final class GhostPolarSensNadirGADS
  {
    final float elev_mirr_pos;
    final float u2_nad[] = new float[8192];
    final float u3_nad[] = new float[8192];
    private GhostPolarSensNadirGADS(float elev_mirr_pos, float[] u2_nad, float[] u3_nad)
    {
      this.elev_mirr_pos = elev_mirr_pos;
      System.arraycopy(u2_nad, 0, this.u2_nad, 0, 8192);
      System.arraycopy(u3_nad, 0, this.u3_nad, 0, 8192);
    }
  }
  
  /**
   * Limb polarisation data: per-record elevation and azimuth caches feed
   * getPolarRecordIndexForPositionLimb, and getGhost snapshots the u2_limb and u3_limb values of
   * one record.
   */
  private final class PolarSensLimbGADS
  {
    private final DataSetRecord theRecord;
    int prev_index=0;
    float elev_mirr_pos;
    private final Field.Reference fldelev_mirr_pos;
    float[] elev_mirr_poss;
    
    float azi_mirr_pos;
    private final Field.Reference fldazi_mirr_pos;
    float[] azi_mirr_poss;
    int no_of_records = 0;

    /**
     * getGhost sits above the array fields it reads, but instance field initializers run before
     * any constructor body, so u2_limb and u3_limb exist by the time it is called.
     */
    private final GhostPolarSensLimbGADS getGhost(int index) throws IOException
    {
      setIndex(index);
      return new GhostPolarSensLimbGADS(elev_mirr_pos, azi_mirr_pos, u2_limb, u3_limb);
    }
    private final float u2_limb[] = new float[8192]; 
    private final Field.Reference fldu2_limb;
    
    private final float u3_limb[] = new float[8192]; 
    private final Field.Reference fldu3_limb;
    
    private PolarSensLimbGADS(DataSetRecord therecord, int no_of_records) throws IOException
    {
      this.no_of_records = no_of_records;
      theRecord = therecord;
      fldelev_mirr_pos = theRecord.getField("elev_mirr_pos");
      fldazi_mirr_pos = theRecord.getField("azi_mirr_pos");
      fldu2_limb = theRecord.getField("u2_limb");
      fldu3_limb = theRecord.getField("u3_limb");
      
      elev_mirr_poss = new float[no_of_records];
      azi_mirr_poss = new float[no_of_records];
      for(int i=1; i <= no_of_records ; i++)
      {
        theRecord.setRecordIndex(i);
        elev_mirr_poss[i-1] = loadFloatFlValue(fldelev_mirr_pos, 0, flbuffer);
        azi_mirr_poss[i-1] = loadFloatFlValue(fldazi_mirr_pos, 0, flbuffer);
      }
    }
    
    /**
     * Reloads the positions and both arrays only when the record changes; prev_index starts at 0.
     */
    private void setIndex(int index) throws IOException
    {
      if(index == prev_index) return;
      theRecord.setRecordIndex(index);
      elev_mirr_pos = loadFloatFlValue(fldelev_mirr_pos, 0, flbuffer);
      azi_mirr_pos = loadFloatFlValue(fldazi_mirr_pos, 0, flbuffer);
      
      loadFloatFlValues(fldu2_limb, 8192, flbuffer, u2_limb);
      loadFloatFlValues(fldu3_limb, 8192, flbuffer, u3_limb);
      prev_index = index;
    }
    private float getEsmPosition(int index)
    {
      return elev_mirr_poss[index-1];
    }
    private float getAsmPosition(int index)
    {
      return azi_mirr_poss[index-1];
    }
  }
  
  /**
   * Snapshot of one limb polarisation record that copies both 8192-value arrays, so later setIndex
   * calls on the holder don't alter it.
   */
  protected final class GhostPolarSensLimbGADS
  {
    final float elev_mirr_pos;
    final float azi_mirr_pos;
    final float u2_limb[] = new float[8192];
    final float u3_limb[] = new float[8192];
    private GhostPolarSensLimbGADS(float elev_mirr_pos, float azi_mirr_pos, float[] u2_limb, float[] u3_limb)
    {
      this.elev_mirr_pos = elev_mirr_pos;
      this.azi_mirr_pos = azi_mirr_pos;
      System.arraycopy(u2_limb, 0, this.u2_limb, 0, 8192);
      System.arraycopy(u3_limb, 0, this.u3_limb, 0, 8192);
    }
  }
}
