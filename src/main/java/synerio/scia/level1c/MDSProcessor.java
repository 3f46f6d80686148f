/*
 * Writes the measurement data sets of a Level 1c product to the output file and records where each
 * one lands in the matching DSD entries, all inside the constructor. A first pass over the
 * granules asks the per-type processors for each section's size and record count. The sections are
 * then laid end to end from the file's current position and the DSDs are updated. A second pass
 * has each processor write its granule at running offsets. The offset and size fields are filled
 * during construction, and if writing fails the DSDs are rewritten with the amounts actually
 * written.
 */
package synerio.scia.level1c;

import synerio.io.SciaGranule;

import java.io.RandomAccessFile;

import pds.io.Dsd;
import pds.io.Granule;
import pds.io.PdsProductFile;

import sama.dataset.DataSet;
import sama.util.Debug;
import sama.util.ProgressWatcher;

/**
 * Create a L1c MDS record. It keeps a different offsets of every part.
 */

public final class MDSProcessor {



    private static final boolean DEBUG = false;
    
//  start offsets and sizes of the MDSs
    long start_of_nadirMDS      = 0;
    /**
     * Sizes are summed in the first pass from calLengthClus (calLengthClus only for monitoring)
     * and are in file position units, since they are added to getFilePointer values to give each
     * section's start.
     */
    long size_of_nadirMDS       = 0;
    long start_of_limbMDS       = 0;
    long size_of_limbMDS        = 0;
    long start_of_occMDS        = 0;
    long size_of_occMDS         = 0;
    long start_of_monMDS        = 0;
    long size_of_monMDS         = 0;
    
//  start offsets and sizes of the PMDs
    long start_of_nadirPMD      = 0;
    long size_of_nadirPMD       = 0;
    long start_of_limbPMD       = 0;
    long size_of_limbPMD        = 0;
    long start_of_occPMD        = 0;
    long size_of_occPMD         = 0;
    

    /**
     * Start offsets and sizes of the FRAC_POL sections, sized by calLengthFrac; they stay zero
     * unless the user selection enables fracPol.
     */
    long start_of_nadirFrac     = 0;
    long size_of_nadirFrac      = 0;
    long start_of_limbFrac      = 0;
    long size_of_limbFrac       = 0;
    long start_of_occFrac       = 0;
    long size_of_occFrac        = 0;


    /**
     * Does all the work: it sizes, places and writes every selected section, then returns. A
     * processor for a type is built only when the product has that data set and the user selected
     * that type. Both granule loops call that processor whenever the type is selected, so the two
     * conditions have to agree. Entries of dsds are matched by name, and null entries and unnamed
     * sections are left as they are. Granules that are not SciaGranule instances are ignored in
     * both passes.
     */
    public MDSProcessor(PdsProductFile prod,
                            RandomAccessFile outFile,
                            UserSelection userSelection,
                            Granule[] granules,
                            Dsd[] dsds,
                            ProgressWatcher pw) throws Exception {

       

       // State counts per viewing type; the PMD and FRAC_POL DSDs use them as their record count,
       // while the main MDS DSDs use record totals instead.
       int no_of_nad  = 0; 
       int no_of_limb = 0;
       int no_of_occ  = 0;
       int no_of_mon  = 0;
       
       // A single GADSHolder is shared by all four processors, so they work from the same product,
       // progress watcher and selection.
       GADSHolder gads = new GADSHolder(prod,pw,userSelection);
       long[] positions = new long[3];
        DataSet nadirDS = prod.getMds("NADIR");
        DataSet limbDS = prod.getMds("LIMB");
        DataSet occDS = prod.getMds("OCCULTATION");
        DataSet monDS = prod.getMds("MONITORING");
        
        int no_of_NadirMDSRs = 0;
        
        if ( nadirDS != null ) no_of_NadirMDSRs = nadirDS.getRecordCount();
        int no_of_LimbMDSRs = 0;
        
        if ( limbDS != null ) no_of_LimbMDSRs = limbDS.getRecordCount();
        int no_of_OccMDSRs = 0;
       
        if ( occDS != null ) no_of_OccMDSRs = occDS.getRecordCount();
        int no_of_MonMDSRs = 0;
       
        if ( monDS != null ) no_of_MonMDSRs = monDS.getRecordCount();

       // The MDS region starts wherever the caller left the output file pointer, so the file must
       // be positioned before this object is created.
       long filepoint = outFile.getFilePointer();
       
       NewLimbMDSRProcessor limbprocessor = null;
       if ((limbDS !=null) && (userSelection.isLimb())){
         limbprocessor = new 
              NewLimbMDSRProcessor(gads,limbDS.newDataSetRecord(),userSelection,outFile);
       }
       NewNadirMDSRProcessor nadirprocessor = null;
       if ((nadirDS !=null) && (userSelection.isNadir())){
         nadirprocessor = new 
              NewNadirMDSRProcessor(gads,nadirDS.newDataSetRecord(),userSelection,outFile);
       }

       NewOccMDSRProcessor occprocessor = null;
       if ((occDS !=null) && (userSelection.isOcculation())){
         occprocessor = new 
              NewOccMDSRProcessor(gads,occDS.newDataSetRecord(),userSelection,outFile);
       }

       NewMonMDSRProcessor monprocessor = null;
       if ((monDS !=null) && (userSelection.isMonitoring())){
         monprocessor = new 
              NewMonMDSRProcessor(gads,monDS.newDataSetRecord(),userSelection,outFile);
       }
       
       
       // Calculate the sizes of the different parts nadirs,occultation and limb
       boolean nadfracpol = false;
       // Each flag becomes true once at least one granule contributed to that section; only
       // flagged sections have their DSD rewritten, and every other DSD keeps its previous values.
       boolean nadpmd = false;
       boolean nad = false;
       boolean limbfracpol =false;
       boolean limbpmd = false;
       boolean limb = false;
       boolean occfracpol = false;
       boolean occpmd = false;
       boolean occ = false;
       boolean mon = false;
       
       // Calculate the lengths
       pw.setHeading("Calculating Sizes");
       long no_of_MDSRsN =0L;
       long no_of_MDSRsL =0L;
       long no_of_MDSRsO =0L;
       long no_of_MDSRsM =0L;
       int testint =0;
       // Progress runs from 0 to the granule count once for sizing and again for writing.
       pw.setCompletedValue(granules.length);
       for ( int i=0; i<granules.length; i++) {
           pw.setProgress(i);
           // Granules of any other class, and states of an unselected or unknown type, add nothing
           // to any size or count.
           if ( granules[i] instanceof SciaGranule ) {
               SciaGranule tempGranule = (SciaGranule)granules[i];
        
               switch (tempGranule.getMdsType()) {
        
                   case SciaGranule.NADIR_STATE:
                       if (userSelection.isNadir()) {
                           no_of_nad++;
                           // FRAC_POL and PMD sizes are gathered only when the matching option is
                           // on; otherwise their sizes stay zero and their sections take no space.
                           if ( userSelection.isFracPol() ) {
                               this.size_of_nadirFrac += 
                                                nadirprocessor.calLengthFrac(tempGranule); 
                                nadfracpol = true;
                           }
                           if ( userSelection.isPMD() ) {
                                this.size_of_nadirPMD +=
                                            nadirprocessor.calLengthPMD(tempGranule);
                                nadpmd = true;
                           }
                           this.size_of_nadirMDS += 
                                            nadirprocessor.calLengthClus(tempGranule);
                           // Adds the number of records this granule yields, which can differ from
                           // the state count kept in no_of_nad.
                           no_of_MDSRsN += nadirprocessor.get_no_of_MDSRs(tempGranule);
                           nad =true;
                       }
                       break;
        
                   case SciaGranule.LIMB_STATE:
                       if (userSelection.isLimb()) {
                           no_of_limb++;
                           if ( userSelection.isFracPol() ) {
                               this.size_of_limbFrac += 
                                                limbprocessor.calLengthFrac(tempGranule);
                                limbfracpol = true;
                           }
                           if ( userSelection.isPMD() ) {
                                this.size_of_limbPMD +=
                                            limbprocessor.calLengthPMD(tempGranule);
                                limbpmd = true;
                           }
                           this.size_of_limbMDS += 
                                            limbprocessor.calLengthClus(tempGranule);
                           no_of_MDSRsL += limbprocessor.get_no_of_MDSRs(tempGranule);
                           limb =true;
                       }
                       break;
        
                   case SciaGranule.OCCULTATION_STATE: 
                       if (userSelection.isOcculation()) { 
                           no_of_occ++;
                           if ( userSelection.isFracPol() ) {
                                this.size_of_occFrac += 
                                                occprocessor.calLengthFrac(tempGranule);
                                occfracpol = true;
                           }
                           if ( userSelection.isPMD() ) {
                                this.size_of_occPMD +=
                                            occprocessor.calLengthPMD(tempGranule);
                                occpmd = true;
                           }
                           this.size_of_occMDS += 
                                            occprocessor.calLengthClus(tempGranule);
                           no_of_MDSRsO += occprocessor.get_no_of_MDSRs(tempGranule);
                            occ =true;
                       }
                       break;
                       
                   case SciaGranule.MONITORING_STATE: 
                       // Monitoring states are counted before the selection check, unlike the
                       // other types, and this count feeds no DSD.
                       no_of_mon++;    
                       if (userSelection.isMonitoring()) {
                           this.size_of_monMDS += 
                                            monprocessor.calLengthClus(tempGranule);
                           no_of_MDSRsM += monprocessor.get_no_of_MDSRs(tempGranule);
                           mon = true;
                       }
                       break;
                   default:
                       break;
               }
           }
       }

        // Stopping here leaves the file and the DSDs untouched; the size fields are filled but
        // every start offset is still zero.
        if (Thread.currentThread().isInterrupted()) return;

        // Set start offset of different MDSRs
        
        this.start_of_nadirPMD  = filepoint;
        this.start_of_limbPMD   = filepoint;
        
        this.start_of_nadirFrac = filepoint;
        this.start_of_limbFrac  = filepoint;
        this.start_of_limbMDS   = filepoint;
        this.start_of_monMDS    = filepoint;

        // Sections follow each other in this fixed order: nadir, limb and occultation PMD, then
        // the same three FRAC_POL sections, then the nadir, limb, occultation and monitoring MDSs.
        // Each start is the previous start plus the previous size. Example: filepoint 1000 with
        // nadir PMD 200, limb PMD 0 and occultation PMD 50 gives limb PMD at 1200, occultation PMD
        // at 1200 and nadir FRAC_POL at 1250. A section of size zero shares its start with the
        // next one.
        this.start_of_limbPMD = this.start_of_nadirPMD +
                                this.size_of_nadirPMD;
        this.start_of_occPMD = this.start_of_limbPMD +
                                this.size_of_limbPMD;

        this.start_of_nadirFrac = this.start_of_occPMD +
                                this.size_of_occPMD;

        this.start_of_limbFrac = this.start_of_nadirFrac +
                                this.size_of_nadirFrac;
        
        this.start_of_occFrac = this.start_of_limbFrac +
                                this.size_of_limbFrac;

        this.start_of_nadirMDS = this.start_of_occFrac +
                                this.size_of_occFrac;

        this.start_of_limbMDS = this.start_of_nadirMDS +
                                this.size_of_nadirMDS;
        
        this.start_of_occMDS = this.start_of_limbMDS +
                                this.size_of_limbMDS;
        this.start_of_monMDS = this.start_of_occMDS +
                                this.size_of_occMDS;
                                
        long end_file_point = this.start_of_monMDS +
                                this.size_of_monMDS;

       //  Ok lets write the dsd before we append the rest of the mds
          
                                
       for ( int i =0; i<dsds.length;i++ ) {
           // The DSDs are updated with the planned offsets and sizes before any data is written,
           // so they describe the intended layout even if writing stops early; the catch block
           // later corrects them.
           if ( dsds[i]!= null) {
               if ("NADIR_PMD".equals(dsds[i].name)) {
                   if ( nadpmd) {
                       dsds[i].offset = start_of_nadirPMD;
                       dsds[i].totalSize = size_of_nadirPMD;
                       dsds[i].dsrCount = no_of_nad;
                       // Every DSD touched here and in the catch block gets a dsrSize of -1 and a
                       // file name of a single space.
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("LIMB_PMD".equals(dsds[i].name)) {
                   if ( limbpmd) {
                       dsds[i].offset = start_of_limbPMD;
                       dsds[i].totalSize = size_of_limbPMD;
                       dsds[i].dsrCount =  no_of_limb;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("OCCULTATION_PMD".equals(dsds[i].name)) {
                   if( occpmd) {
                       dsds[i].offset = start_of_occPMD;
                       dsds[i].totalSize = size_of_occPMD;
                       dsds[i].dsrCount = no_of_occ;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               } 
               else if ("NADIR_FRAC_POL".equals(dsds[i].name)) {
                   if( nadfracpol) {
                       dsds[i].offset = start_of_nadirFrac;
                       dsds[i].totalSize = size_of_nadirFrac;
                       dsds[i].dsrCount = no_of_nad;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               } 
               else if ("LIMB_FRAC_POL".equals(dsds[i].name)) {
                   if (limbfracpol ) {
                       dsds[i].offset = start_of_limbFrac;
                       dsds[i].totalSize = size_of_limbFrac;
                       dsds[i].dsrCount = no_of_limb;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("OCCULTATION_FRAC_POL".equals(dsds[i].name)) {
                   if ( occfracpol ) {
                       dsds[i].offset = start_of_occFrac;
                       dsds[i].totalSize = size_of_occFrac ;
                       dsds[i].dsrCount = no_of_occ;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("NADIR".equals(dsds[i].name)) {
                   if ( nad ) {
                       dsds[i].offset = start_of_nadirMDS;
                       dsds[i].totalSize = size_of_nadirMDS;
                       // The record total is a long narrowed to int, so a count above
                       // Integer.MAX_VALUE would wrap.
                       dsds[i].dsrCount = (int)no_of_MDSRsN;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("LIMB".equals(dsds[i].name)) {
                   if(limb) {
                       dsds[i].offset = start_of_limbMDS;
                       dsds[i].totalSize = size_of_limbMDS;
                       dsds[i].dsrCount = (int)no_of_MDSRsL;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("OCCULTATION".equals(dsds[i].name)) {
                   if ( occ ) {
                       dsds[i].offset = start_of_occMDS;
                       dsds[i].totalSize = size_of_occMDS;
                       dsds[i].dsrCount = (int)no_of_MDSRsO;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("MONITORING".equals(dsds[i].name)) {
                   if  ( mon ) {
                       dsds[i].offset = start_of_monMDS;
                       dsds[i].totalSize = size_of_monMDS;
                       dsds[i].dsrCount = (int)no_of_MDSRsM;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
           }
       }

       // Running totals of what each processor has written per section; adding one to its section
       // start gives the position for the next granule's data in that section.
       long alreadyaddedNpmd = 0L;
       long alreadyaddedNfrac = 0L;
       long alreadyaddedN =  0L;
       long alreadyaddedLpmd = 0L;
       long alreadyaddedLfrac = 0L;
       long alreadyaddedL =  0L;
       long alreadyaddedOpmd = 0L;
       long alreadyaddedOfrac = 0L;
       long alreadyaddedO =  0L;
       long alreadyaddedMpmd = 0L;
       long alreadyaddedMfrac = 0L;
       long alreadyaddedM =  0L;

       // Now process the granules

       pw.setHeading("Writing MDSs");   
       pw.setCompletedValue(granules.length);
       // The state counters are reset so the second pass counts only states actually written; the
       // catch block relies on these counts.
       no_of_nad  = 0; 
       no_of_limb = 0;
       no_of_occ  = 0;
       no_of_mon = 0;
       long[] vals;
       // Record totals from vals[3], used as the MDS record counts if writing fails part way.
       int noAlreadyAddedN = 0;
       int noAlreadyAddedL = 0;
       int noAlreadyAddedM = 0;
       int noAlreadyAddedO = 0;
       SciaGranule tempGranule=null;
       try {
           for (int i=0; i<granules.length; i++) {
               // Interruption is raised as an exception so it takes the same catch path as a write
               // failure and the DSDs end up matching the partial output.
               if ( Thread.currentThread().isInterrupted() )
                   throw new IllegalArgumentException();
               
               pw.setProgress(i);
               if ( granules[i] instanceof SciaGranule ) {
                   tempGranule = (SciaGranule)granules[i];
            
                   if (tempGranule.getMdsType() == SciaGranule.NADIR_STATE
                                     && userSelection.isNadir()) {
                       // Positions are passed in the order PMD, FRAC_POL, MDS, but the returned
                       // array holds FRAC_POL size in vals[0], PMD size in vals[1], MDS size in
                       // vals[2] and record count in vals[3]. Example: with nadir PMD at 1000, a
                       // return of {40, 60, 500, 3} moves the next nadir PMD position to 1060, and
                       // the FRAC_POL and MDS positions advance by 40 and 500.
                       vals = nadirprocessor.processGranule(tempGranule,
                           alreadyaddedNpmd + this.start_of_nadirPMD,alreadyaddedNfrac + this.start_of_nadirFrac,
                           alreadyaddedN + this.start_of_nadirMDS);
                       alreadyaddedNfrac += vals[0];
                       alreadyaddedNpmd  += vals[1];
                       alreadyaddedN     += vals[2];
                       noAlreadyAddedN += vals[3];
                       no_of_nad++; 
                   }
                   else if (tempGranule.getMdsType() == SciaGranule.LIMB_STATE
                                     && userSelection.isLimb()) {
                       vals = limbprocessor.processGranule(tempGranule,
                           alreadyaddedLpmd + this.start_of_limbPMD,alreadyaddedLfrac + this.start_of_limbFrac,
                           alreadyaddedL + this.start_of_limbMDS);
                       alreadyaddedLfrac += vals[0];
                       alreadyaddedLpmd += vals[1];
                       alreadyaddedL += vals[2];
                       noAlreadyAddedL += vals[3];
                       no_of_limb++;
 
                   }
                   else if (tempGranule.getMdsType() == SciaGranule.OCCULTATION_STATE
                                     && userSelection.isOcculation()) {
                       vals = occprocessor.processGranule(tempGranule,
                           alreadyaddedOpmd + this.start_of_occPMD,alreadyaddedOfrac + this.start_of_occFrac,
                           alreadyaddedO + this.start_of_occMDS);
                       alreadyaddedOfrac += vals[0];
                       alreadyaddedOpmd += vals[1];
                       alreadyaddedO += vals[2]; 
                       noAlreadyAddedO += vals[3];
                       no_of_occ++;
                   }
                   else if (tempGranule.getMdsType() == SciaGranule.MONITORING_STATE
                                     && userSelection.isMonitoring()) {  
                       // Monitoring has no PMD or FRAC_POL section, so zero positions are passed
                       // and only vals[2] and vals[3] are used.
                       vals = monprocessor.processGranule(tempGranule,
                           0L,0L,
                           alreadyaddedM + this.start_of_monMDS);
                       alreadyaddedM += vals[2]; 
                       noAlreadyAddedM += vals[3];
                       no_of_mon++;
                   }
               }
           }
       } catch ( Exception e) {

           // tempGranule holds the last SciaGranule reached, if any, so the index is that of the
           // state being handled when the failure happened.
           System.out.println("Error in Processing State number "
                   +(tempGranule == null ? "none" : String.valueOf(tempGranule.getIndex())));
           // The exception is swallowed and the constructor still returns normally. Each section
           // whose flag was set in the first pass gets its planned offset but the size and record
           // count actually reached, so a failure in the middle of nadir leaves the later sections
           // with a totalSize of zero.
           for ( int i =0; i<dsds.length;i++ ) {
               if ( dsds[i]!= null) {
               if ("NADIR_PMD".equals(dsds[i].name)) {
                   if ( nadpmd) {
                       dsds[i].offset = start_of_nadirPMD;
                       dsds[i].totalSize = alreadyaddedNpmd;
                       dsds[i].dsrCount = no_of_nad;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("LIMB_PMD".equals(dsds[i].name)) {
                   if ( limbpmd) {
                       dsds[i].offset = start_of_limbPMD;
                       dsds[i].totalSize = alreadyaddedLpmd;
                       dsds[i].dsrCount =  no_of_limb;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("OCCULTATION_PMD".equals(dsds[i].name)) {
                   if( occpmd) {
                       dsds[i].offset = start_of_occPMD;
                       dsds[i].totalSize = alreadyaddedOpmd;
                       dsds[i].dsrCount = no_of_occ;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("NADIR_FRAC_POL".equals(dsds[i].name)) {
                   if( nadfracpol) {
                       dsds[i].offset = start_of_nadirFrac;
                       dsds[i].totalSize = alreadyaddedNfrac;
                       dsds[i].dsrCount = no_of_nad;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("LIMB_FRAC_POL".equals(dsds[i].name)) {
                   if ( limbfracpol) {
                       dsds[i].offset = start_of_limbFrac;
                       dsds[i].totalSize = alreadyaddedLfrac;
                       dsds[i].dsrCount = no_of_limb;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("OCCULTATION_FRAC_POL".equals(dsds[i].name)) {
                   if ( occfracpol) {
                       dsds[i].offset = start_of_occFrac;
                       dsds[i].totalSize = alreadyaddedOfrac ;
                       dsds[i].dsrCount = no_of_occ;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("NADIR".equals(dsds[i].name)) {
                   if ( nad) {
                       dsds[i].offset = start_of_nadirMDS;
                       dsds[i].totalSize = alreadyaddedN;
                       dsds[i].dsrCount = noAlreadyAddedN;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("LIMB".equals(dsds[i].name)) {
                   if(limb) {
                       dsds[i].offset = start_of_limbMDS;
                       dsds[i].totalSize = alreadyaddedL;
                       dsds[i].dsrCount = noAlreadyAddedL;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("OCCULTATION".equals(dsds[i].name)) {
                   if ( occ ) {
                       dsds[i].offset = start_of_occMDS;
                       dsds[i].totalSize = alreadyaddedO;
                       dsds[i].dsrCount = noAlreadyAddedO;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
               else if ("MONITORING".equals(dsds[i].name)) {
                   if  ( mon ) {
                       dsds[i].offset = start_of_monMDS;
                       dsds[i].totalSize = alreadyaddedM;
                       dsds[i].dsrCount = noAlreadyAddedM;
                       dsds[i].dsrSize = -1;
                       dsds[i].setFileName(" ");
                   }
               }
            }
         } 
       }
        // Only the limb sections are checked against their first-pass sizes, and a mismatch is
        // only logged. After a failure in the catch path, these totals are expected to fall short.
        if (alreadyaddedLpmd != this.size_of_limbPMD) {
            Debug.println("Error in size pmd"+
                            alreadyaddedLpmd+" "+this.size_of_limbPMD);
        }
    
        if (alreadyaddedL != this.size_of_limbMDS) {
            Debug.println("Error in size limb mds"+
                            alreadyaddedL+" "+this.size_of_limbMDS);
        }
        if (alreadyaddedLfrac != this.size_of_limbFrac) {
            Debug.println("Error in size limb frac"+
                            alreadyaddedLfrac+" "+this.size_of_limbFrac);
        }
       
       
       long curpos =  outFile.getFilePointer();
       return;
    } 
    
   
}
