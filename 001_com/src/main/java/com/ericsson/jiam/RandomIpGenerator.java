package com.ericsson.jiam;

import java.util.Random;

/**
 * Hands out fixed-seed address strings, so every run of the program produces the same sequence of
 * addresses.
 */
public class RandomIpGenerator
{
   // Singleton instance.
   private static RandomIpGenerator instance = null;

   // Seeds for the Random instances
   private static final long ipSeed = 23456789;
   /**
    * Probability draws use their own Random, so they do not shift the sequence of address parts
    * drawn from ipRandom.
    */
   private static final long probabilitySeed = 135791113;

   // Random instance for the IP address parts.
   private Random ipRandom = new Random( ipSeed );

   // Random instance for the probability calculations.
   private Random probabilityRandom = new Random( probabilitySeed );


   /**
    * @returns The singleton instance of the RandomIpGenerator class.
   **/
   public static RandomIpGenerator getInstance()
   {
      // The check is not synchronized, so two threads calling this at the same time for the first
      // time can each create an instance.
      if( instance == null )
      {
         instance = new RandomIpGenerator();
      }

      return instance;
   }

    private RandomIpGenerator()
    {

    }


   /**
    * Generates a random public IP address.
    *
    * @returns A randomly generated IP address.
   **/
   public synchronized String generatePublicIp()
   {
      // The first part is drawn from 0..212 and then shifted by 1 and 11, so it always lies in
      // 12..224; for example a draw of 0 gives 12 and a draw of 212 gives 224.
      int first = ipRandom.nextInt( 213 );
      first++; // Zero cannot be the first IP address part.
      int second = ipRandom.nextInt( 256 );
      int third = ipRandom.nextInt( 256 );
      int fourth = ipRandom.nextInt( 256 );

      first += 11;

      return new StringBuilder().append( first ).append( "." ).append( second ).append( "." ).append( third ).append( "." ).append( fourth ).toString();
   }


   /**
    * Generates a random IP address in the 10.0.0.0/8 range.
    *
    * @returns A randomly generated private IP address.
   **/
   public synchronized String generatePrivateIp()
   {
      // The first part is fixed at 10, so only the last three parts vary, each in 0..255.
      int second = ipRandom.nextInt( 256 );
      int third = ipRandom.nextInt( 256 );
      int fourth = ipRandom.nextInt( 256 );

      return new StringBuilder().append( "10." ).append( second ).append( "." ).append( third ).append( "." ).append( fourth ).toString();
   }

   /**
    * Generates a random IP address.
    *
   **/
   public synchronized String generateRandomIPAddr()
   {
      int first = 0; // 89%
      // Roughly 11 of 100 draws (values 0..10) pick a random first part; all other draws keep 0,
      // which becomes 10.
      if( this.probabilityRandom.nextInt( 100 ) < 11 ) // 11%
      {
         // The draw is 0..223, so after the offset of 10 below the first part lies in 10..233.
         first = this.ipRandom.nextInt( 224 );
      }

      int second = 0;
      int third = 0;
      int fourth = 0;
      second = this.ipRandom.nextInt( 256 );
      third = this.ipRandom.nextInt( 256 );
      fourth = this.ipRandom.nextInt( 256 );

      // The offset is applied in both branches, so the default first part is 10 and a draw of 223
      // gives 233.
      first += 10;
      String result = new StringBuilder().append( first ).append( "." ).append( second ).append( "." ).append( third ).append( "." ).append( fourth ).toString();

      System.out.println( new StringBuilder().append( "RandomIPGenerator.generateRandomIPAddr( ): Result: " ).append( result ).toString() );

      return result;
   }

}
