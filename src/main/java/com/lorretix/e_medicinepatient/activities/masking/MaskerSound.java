/*
 * Converts a masked level at a given frequency into a stepped volume level. getVolumeArray picks
 * one threshold table by frequency band, and getVolumeLevel counts how many of that table's
 * thresholds the masked level reaches. The tables are fixed per instance and never change, so
 * results depend only on the two arguments.
 */
package com.lorretix.e_medicinepatient.activities.masking;

public class MaskerSound {
    /**
     * Threshold tables, one per frequency band, each holding fifteen values in rising order; the
     * three highest bands hold identical values.
     */
    private double[]volume_125 = new double[]{33,35,37,39,41,43,45,47,49,51,53,55,57,59,61};
    private double[]volume_250 = new double[]{44,46,48,50,52,54,56,58,60,62,64,66,68,70,72};
    private double[]volume_500 = new double[]{55,57,59,61,63,65,67,69,71,73,75,77,79,81,83};
    private double[]volume_1000 = new double[]{30,44,55,67.3,71.1,74.2,76.7,78.2,80.8,83.2,85.8,88.3,90.9,93.4,95.9};
    private double[]volume_1500 = new double[]{45,53.8,63.5,75.8,79.7,82.8,85.3,86.8,89,91.6,94.2,96.8,99.4,101.9,104.5};
    private double[]volume_2000 = new double[]{53,62,72,83.7,87.5,90.6,93.1,94.5,97.2,99.8,102.4,104.9,107.4,110,112.5};
    private double[]volume_2500 = new double[]{51.3,65.7,75.4,86.9,90.7,93.8,96.4,97.7,100.4,103,105.6,108.2,110.8,113.3,115.8};
    private double[]volume_3000 = new double[]{51.7,66.1,75.8,87,90.9,94,96.5,97.9,100.6,103.2,105.8,108.4,111,113.5,116.1};
    private double[]volume_3500 = new double[]{52.4,66.8,76.5,87.5,91.4,94.5,97,98.4,101.1,103.7,106.3,108.9,111.4,114,116.6};
    private double[]volume_4000 = new double[]{54.3,68.6,78.3,89.2,93,96.1,98.7,100,102.7,105.3,108,110.5,113.1,115.7,118.3};
    private double[]volume_4500 = new double[]{56.8,71.2,80.9,91.6,95.5,98.6,101.1,102.5,105.2,107.8,110.4,113,115.6,118.3,120.9};
    private double[]volume_5000 = new double[]{58.3,72.6,82.3,92.8,96.7,99.9,102.4,103.8,106.4,109.1,111.7,114.3,116.9,119.6,122.2};
    private double[]volume_5500 = new double[]{55,69.4,79.1,89.5,93.4,96.5,99,100.4,103.1,105.7,108.3,110.9,113.5,116.7,118.7};
    private double[]volume_6000 = new double[]{51.1,65.6,75.4,85.6,89.6,92.6,95.1,96.6,99.2,101.8,104.4,107,109.6,112.2,114.7};
    private double[]volume_6500 = new double[]{51,63.1,72.8,82.9,86.8,90,92.5,94,96.6,99.3,101.9,104.5,107,109.6,112.2};
    private double[]volume_7000 = new double[]{51,61.5,71.3,81.2,85.1,88.3,90.8,92.2,94.9,97.5,100.1,102.7,105.3,107.8,110.4};
    private double[]volume_7500 = new double[]{49,59.1,69,81.3,82.7,85.8,88.4,89.8,92.5,95.1,97.7,100.3,102.9,105.4,108};
    private double[]volume_8000 = new double[]{47,57.6,67.5,79.9,81.2,84.3,86.9,88.2,91,93.6,96.2,98.8,101.4,103.9,106.4};
    private double[]volume_8500 = new double[]{36,46,56.1,66,78.4,82.7,85.2,86.6,89.3,92,94.6,97.2,99.7,102.3,104.8};
    private double[]volume_9000 = new double[]{35,45,55.1,65.1,77.5,81.7,84.2,85.6,88.3,91,93.6,96.2,98.7,101.3,103.8};
    private double[]volume_9500 = new double[]{34,44,54.1,64.1,76.5,80.4,83.2,84.6,87.3,90,92.6,95.2,97.8,100.3,102.8};
    private double[]volume_10000 = new double[]{32,42,52.9,63,75.4,79.3,82,83.4,86.1,88.8,91.4,94,96.6,99.1,101.6};
    private double[]volume_10500 = new double[]{30,40,50.8,61.1,73.5,77.4,80.5,81.4,84.1,86.8,89.4,92,94.6,97.2,99.7};
    private double[]volume_11000 = new double[]{28,38,48,58.3,70.7,74.6,77.7,80.2,81.3,84,86.6,89.2,91.8,94.3,96.9};
    private double[]volume_11500 = new double[]{28,38,48,58.3,70.7,74.6,77.7,80.2,81.3,84,86.6,89.2,91.8,94.3,96.9};
    private double[]volume_12000 = new double[]{28,38,48,58.3,70.7,74.6,77.7,80.2,81.3,84,86.6,89.2,91.8,94.3,96.9};




    /**
     * Maps a frequency to its band's table, with the upper bound inclusive: 1000 gives volume_1000
     * and 1001 gives volume_1500. Bands are 100-125, 125-250 and 250-500, then 500 wide up to
     * 12000. Frequencies at or below 100, and those above 12000, reach the else branch and get
     * volume_12000.
     */
    private double[] getVolumeArray(int maxFreq){
        if(maxFreq>100 && maxFreq<= 125){
            return(volume_125);
        }
        else if(maxFreq>125 && maxFreq<= 250){
            return(volume_250);
        }
        else if(maxFreq>250 && maxFreq<= 500){
            return(volume_500);
        }
        else if(maxFreq>500 && maxFreq<= 1000){
            return(volume_1000);
        }
        else if(maxFreq>1000 && maxFreq<= 1500){
            return(volume_1500);
        }
        else if(maxFreq>1500 && maxFreq<= 2000){
            return(volume_2000);
        }
        else if(maxFreq>2000 && maxFreq<= 2500){
            return(volume_2500);
        }
        else if(maxFreq>2500 && maxFreq<= 3000){
            return(volume_3000);
        }
        else if(maxFreq>3000 && maxFreq<= 3500){
            return(volume_3500);
        }
        else if(maxFreq>3500 && maxFreq<= 4000){
            return(volume_4000);
        }
        else if(maxFreq>4000 && maxFreq<= 4500){
            return(volume_4500);
        }
        else if(maxFreq>4500 && maxFreq<= 5000){
            return(volume_5000);
        }
        else if(maxFreq>5000 && maxFreq<= 5500){
            return(volume_5500);
        }
        else if(maxFreq>5500 && maxFreq<= 6000){
            return(volume_6000);
        }
        else if(maxFreq>6000 && maxFreq<= 6500){
            return(volume_6500);
        }
        else if(maxFreq>6500 && maxFreq<= 7000){
            return(volume_7000);
        }
        else if(maxFreq>7000 && maxFreq<= 7500){
            return(volume_7500);
        }
        else if(maxFreq>7500 && maxFreq<= 8000){
            return(volume_8000);
        }
        else if(maxFreq>8000 && maxFreq<= 8500){
            return(volume_8500);
        }
        else if(maxFreq>8500 && maxFreq<= 9000){
            return(volume_9000);
        }
        else if(maxFreq>9000 && maxFreq<= 9500){
            return(volume_9500);
        }
        else if(maxFreq>9500 && maxFreq<= 10000){
            return(volume_10000);
        }
        else if(maxFreq>10000 && maxFreq<= 10500){
            return(volume_10500);
        }
        else if(maxFreq>10500 && maxFreq<= 11000){
            return(volume_11000);
        }
        else if(maxFreq>11000 && maxFreq<= 11500){
            return(volume_11500);
        }
        else if(maxFreq>11500 && maxFreq<= 12000){
            return(volume_12000);
        }
        else{
            return(volume_12000);
        }
    }
    /**
     * Returns 1 plus the number of leading entries not above masked_level. For example, freq 1000
     * with masked_level 60 passes 30, 44 and 55, then stops at 67.3, giving 4. A level under the
     * first entry gives 1, and one at or above the last entry gives 16.
     */
    int getVolumeLevel(int freq,float masked_level){
        int level = 1;
        double[]volumelevel = getVolumeArray(freq);
        for(double eachvolume:volumelevel){
            // Because the tables rise, stopping at the first larger entry counts exactly the
            // entries at or below masked_level; an equal value is still counted.
            if(eachvolume>masked_level){
                break;
            }
            level+=1;
        }

        return level;
    }
}
